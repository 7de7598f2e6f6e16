package app.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

import org.acra.util.ProcessFinisher;

import app.compat.LifecycleCallbacks;
import app.compat.RecreateCompat;
import app.post.PostTask;

/**
 * Mode 0 hands the activity to ProcessFinisher. Any other mode recreates it unless it is already
 * finishing.
 */
public final class RecreateTask implements Runnable {
   public final int mode;
   public final Activity activity;

   public RecreateTask(Activity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      Activity activity = this.activity;
      switch (this.mode) {
      case 0:
         ProcessFinisher.a(activity);
         return;
      default:
         if (!activity.isFinishing()) {
            int sdk = Build.VERSION.SDK_INT;
            // From API 28, the platform recreate is used directly.
            if (sdk >= 28) {
               Class<?> recreatorClass = RecreateCompat.activityClass;
               activity.recreate();
            } else {
               Class<?> recreatorClass = RecreateCompat.activityClass;
               boolean needsTransact = sdk == 26 || sdk == 27;
               Method transact = RecreateCompat.transactMethod;
               // API 26 and 27 also need the transact method. Every level below 28 needs one of
               // the two handle methods, or else it falls back to plain recreate.
               if ((!needsTransact || transact != null)
                     && (RecreateCompat.handleMethod != null || RecreateCompat.altHandleMethod != null)) {
                  try {
                     Object token = RecreateCompat.tokenField.get(activity);
                     // If the token or thread is null, control falls through to the plain recreate
                     // below.
                     if (token != null) {
                        Object thread = RecreateCompat.threadField.get(activity);
                        if (thread != null) {
                           Application application = activity.getApplication();
                           LifecycleCallbacks callbacks = new LifecycleCallbacks(activity);
                           // Callbacks are registered before the recreate so they see the
                           // lifecycle events it triggers.
                           application.registerActivityLifecycleCallbacks(callbacks);
                           Handler handler = RecreateCompat.handler;
                           handler.post(new PostTask(2, callbacks, token, false));
                           try {
                              if (sdk == 26 || sdk == 27) {
                                 Integer zero = 0;
                                 Boolean no = Boolean.FALSE;
                                 transact.invoke(thread, token, null, null, zero, no, null, null, no, no);
                              } else {
                                 activity.recreate();
                              }
                           } finally {
                              // Posted in finally so the callbacks are handled even if the invoke
                              // throws.
                              handler.post(new PostTask(3, application, callbacks, false));
                           }

                           return;
                        }
                     }
                  } catch (Throwable e) {
                     // fall back to a plain recreate below
                  }
               }

               activity.recreate();
            }
         }

         return;
      }
   }
}
