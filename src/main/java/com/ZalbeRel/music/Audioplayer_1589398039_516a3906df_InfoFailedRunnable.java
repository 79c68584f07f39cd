/*
 * Failure runnable from createInfoFailedRunnable. It holds only its screen, which owns dialog 3
 * and is the Context passed to the toast.
 */
package com.ZalbeRel.music;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info couldn't be retrieved.
 */
final class Audioplayer_1589398039_516a3906df_InfoFailedRunnable
  implements Runnable
{   
  final Audioplayer_1589398039_516a3906df outer;

  Audioplayer_1589398039_516a3906df_InfoFailedRunnable(Audioplayer_1589398039_516a3906df activity)
  {
    outer = activity;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
