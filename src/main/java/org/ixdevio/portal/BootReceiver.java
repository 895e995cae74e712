package org.ixdevio.portal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tras reiniciar el teléfono refresca la caché de clases, reprograma alarmas y refresca los
 * widgets. */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    // goAsync: el trabajo sigue en otro hilo hasta result.finish().
    final PendingResult result = goAsync();
    new Thread(
            () -> {
              // A failed class download is swallowed, so alarms and widgets are still refreshed
              // and result.finish() is reached.
              try {
                HartClases.refresh(ctx);
              } catch (Throwable ignored) {
              }
              PlannerNotifier.reschedule(ctx);
              PlannerWidgetBase.refreshAll(ctx);
              PanelWidget.refreshAll(ctx);
              result.finish();
            })
        .start();
  }
}
