/*
 * Tests three widgets on a plain activity: SlidingPanel's hide animation and its saved visibility,
 * ColumnGridLayoutManager's choice of column count from the available width, and
 * SelectiveDividerItemDecoration's item offsets. Each test builds its widget, lays it out by
 * running the main looper, then checks the values. Saved state passes through a SparseArray keyed
 * by the view id, as the framework's hierarchy save and restore do.
 */
package com.ZalbeRel.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class WidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void panelFadesToGoneAndComesBackAfterRestore() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        activity.setContentView(panel);
        panel.hide();
        assertEquals(500, panel.getAnimation().getDuration());
        // One second covers the 500 ms animation, after which the panel is GONE.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());

        // State saved while hidden; restoring it must hide the panel again even after show.
        Parcelable hidden = saveState(panel);
        panel.show();
        assertEquals(View.VISIBLE, panel.getVisibility());
        Parcelable shown = saveState(panel);
        restoreState(panel, hidden);
        assertEquals(View.GONE, panel.getVisibility());
        restoreState(panel, shown);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    private static Parcelable saveState(View view) {
        android.util.SparseArray<Parcelable> container = new android.util.SparseArray<>();
        // Hierarchy state is saved only for views with an id, so the view gets id 1, which is also
        // the key read back.
        view.setId(1);
        view.saveHierarchyState(container);
        return container.get(1);
    }

    private static void restoreState(View view, Parcelable state) {
        android.util.SparseArray<Parcelable> container = new android.util.SparseArray<>();
        container.put(1, state);
        view.restoreHierarchyState(container);
    }

    @Test
    public void gridPicksTheColumnCountNearestThePreferredWidth() {
        // Screen 320px and 2 columns prefer 160px: 700px gives 350, 233, 175, 140 for 2..5 columns.
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // A 700 px width, which differs from the screen width, makes the manager pick a count
        // other than its default of 2.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(700, 100));
        ShadowLooper.idleMainLooper();
        assertEquals(700, recyclerView.getWidth());
        // 175 is 15 px from 160 while 140 is 20 px away, so 4 columns win over 5.
        assertEquals(4, layoutManager.getSpanCount());
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Dividable {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividable() {
            // Only the item at adapter position 2 reports itself as not dividable.
            return getAdapterPosition() != 2;
        }
    }

    @Test
    public void dividerOffsetsFollowTheHolders() {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Holder(new TextView(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // 400 px of height lays out all four rows, so getChildAt(0..3) match adapter positions
        // 0..3.
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(320, 400));
        ShadowLooper.idleMainLooper();
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.listDivider, "@android:drawable/divider_horizontal_bright").build(),
                LinearLayoutManager.VERTICAL);
        Rect rect = new Rect();
        // A positive height keeps the divider's share of the offsets apart from the 16 px
        // paddings.
        int dividerHeight = activity.getDrawable(android.R.drawable.divider_horizontal_bright).getIntrinsicHeight();
        assertTrue(dividerHeight > 0);

        // The comment's example: divider, padding 16 and the first content item's edge padding 16.
        decoration.getItemOffsets(rect, recyclerView.getChildAt(1), recyclerView, null);
        // Item 1 gets the divider plus 16 padding plus the first content item's 16 edge padding on
        // top, nothing below.
        assertEquals(new Rect(0, dividerHeight + 32, 0, 0), rect);
        decoration.getItemOffsets(rect, recyclerView.getChildAt(2), recyclerView, null);
        // Item 2 is not dividable, so it gets no offsets at all.
        assertEquals(new Rect(0, 0, 0, 0), rect);
        decoration.getItemOffsets(rect, recyclerView.getChildAt(0), recyclerView, null);
        // Item 0, at the top of the list, gets no divider above it.
        assertEquals(new Rect(0, 0, 0, 0), rect);
        decoration.getItemOffsets(rect, recyclerView.getChildAt(3), recyclerView, null);
        // The last item gets the divider and 16 padding above, and a 16 px edge padding below.
        assertEquals(new Rect(0, dividerHeight + 16, 0, 16), rect);
    }
}
