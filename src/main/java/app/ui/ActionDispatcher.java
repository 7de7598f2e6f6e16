package app.ui;

import barcode.NotFoundException;
import barcode.ResultPoint;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.emoji2.text.h_2;
import androidx.emoji2.text.j_2;
import androidx.fragment.app.T_2;
import androidx.fragment.app.t_2;

import app.bluetooth.BluetoothEventListener;
import app.bluetooth.BluetoothService;
import app.bluetooth.DX30EventHandler;
import app.bluetooth.DiscoveryEventHandler;
import app.bluetooth.Dx30Protocol;
import app.bluetooth.EdiTools;
import app.bluetooth.TaskRunnable;
import app.task2.Task;
import checks.Checks;
import finder.FinderPatternFinder;
import finder.SizedPoint;
import galois.GaloisField;
import galois.GaloisFieldException;
import helpers.Polynomial;
import helpers.TextHelper;
import matrix.BitMatrix;
import store.SharedStore;
import util.AppLog;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.BthDiscovery;
import com.peltalia.android.VersatileDEX.BthScanToPair;
import com.peltalia.android.VersatileDEX.BthTapToPair;
import com.peltalia.android.VersatileDEX.DX30Settings;
import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.PrinterSetup;

import menu.BackgroundTaskBase;
import menu.MenuInfo;
import menu.MenuItemModel;
import menu.MenuModel;
import menu.MenuPopupController;
import menu.MenuStateCallback;
import menu.SubMenuModel;
import menu.SubMenuOpenTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import menuview.MenuItemHoverCallback;
import menuview.MenuItemInvokeListener;
import menuview.MenuViewPresenter;

/**
 * One object serves many unrelated callback interfaces. Only onActivityResult and toString read
 * kind; every other method casts target to the one type it expects, so pairing an interface with
 * the wrong target fails with a ClassCastException.
 */
public final class ActionDispatcher implements h_2, Task, MenuItemHoverCallback, MenuStateCallback, BackgroundTaskBase, MenuItemInvokeListener, ActivityResultCallback, BluetoothEventListener {
  public final int kind;
  public Object target;

  public ActionDispatcher(int i, Object obj) {
    kind = i;
    target = obj;
  }

  /**
   * Steps a counter from 0 that wraps to 0 on reaching i1, counting each wrap. For example, i=7
   * and i1=3 gives 2. With i1 of 1 every step wraps, so the result is i; with i1 of 0 or less
   * every step and the final check count, giving i+1.
   */
  public static int countFullRuns(int i, int i1) {
    int i3 = 0;
    int i4 = 0;
    int i2 = 0;
    while (i3 < i) {
        int i6 = i4 + 1;
        if (i6 == i1) {
            i6 = 0;
            i2++;
        } else if (i6 > i1) {
            i2++;
            i6 = 1;
        }
        i4 = i6;
        i3++;
    }
    // For i1 of 1 or more the counter always ends below i1, so this only adds a run when i1 is 0
    // or negative.
    if (i4 + 1 > i1) {
        i2++;
    }
    return i2;
}
  
  @Override
  public void onMenuClosed(MenuModel menu, boolean z) {
    // Closing a submenu closes its whole root menu first, so the listener is told only after the
    // chain is gone.
    if (menu instanceof SubMenuModel) {
        ((SubMenuModel) menu).parentMenu.getRootMenu().close(false);
    }
    MenuStateCallback callback = ((MenuViewPresenter) this.target).callback;
    if (callback != null) {
        callback.onMenuClosed(menu, z);
    }
  }
  
  @Override
  public boolean onSubMenuSelected(MenuModel menu) {
    MenuViewPresenter presenter = (MenuViewPresenter) this.target;
    // The presenter's own top menu is not a submenu, so it is never forwarded as one.
    if (menu == presenter.menu) {
        return false;
    }
    MenuStateCallback callback = presenter.callback;
    if (callback != null) {
        return callback.onSubMenuSelected(menu);
    }
    return false;
  }
  
  @Override
  public void scheduleSubMenuOpen(MenuModel menu, MenuItemModel item) {
    MenuPopupController controller = (MenuPopupController) target;
    // A null token drops every pending open, so at most one submenu open is ever scheduled.
    controller.handler.removeCallbacksAndMessages(null);
    ArrayList menus = controller.menus;
    int size = menus.size();
    int i = 0;
    while (true) {
        if (i >= size) {
            i = -1;
            break;
        } else if (menu == ((MenuInfo) menus.get(i)).menu) {
            break;
        } else {
            i++;
        }
    }
    // A menu not in the open chain has nothing to hover over, so nothing is scheduled.
    if (i == -1) {
        return;
    }
    int i2 = i + 1;
    MenuInfo nextInfo = i2 < menus.size() ? (MenuInfo) menus.get(i2) : null;
    SubMenuOpenTask openTask = new SubMenuOpenTask(this, nextInfo, item, menu);
    long uptimeMillis = SystemClock.uptimeMillis() + 200;
    // The menu is the token so cancelPendingSubMenu can remove just this open; it runs 200 ms
    // after the hover.
    controller.handler.postAtTime(openTask, menu, uptimeMillis);
  }
  
  @Override
  public void d(android.support.v4.media.session.b_2 callback) {
    androidx.emoji2.text.a_2 threadFactory = new androidx.emoji2.text.a_2("EmojiCompatInitializer");
    // At most one worker thread. With core timeouts allowed, the thread exits after 15 idle
    // seconds instead of living on.
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
    threadPoolExecutor.allowCoreThreadTimeOut(true);
    threadPoolExecutor.execute(new j_2(this, callback, threadPoolExecutor, 0));
  }
  
  @Override
  public void onMenuUpdated(MenuModel menu) {
    BackgroundTaskBase backgroundTaskBase = ((ActionMenuView) this.target).w;
    if (backgroundTaskBase != null) {
        backgroundTaskBase.onMenuUpdated(menu);
    }
  }
  
  @Override
  public boolean onMenuItemInvoked(MenuModel menu, MenuItem menuItem) {
    MenuItemInvokeListener listener = ((ActionMenuView) this.target).B;
    if (listener != null) {
        Iterator it = ((CopyOnWriteArrayList) ((Toolbar) ((ActionDispatcher) listener).target).H.b).iterator();
        if (it.hasNext()) {
            AppLog.checkItem(it.next());
            throw null;
        }
    }
    return false;
  }
  
  @Override
  public void onEvent(int i, int i2, Object obj) {
    TaskRunnable taskRunnable = new TaskRunnable(this, i, i2, obj, 2);
    MDex apl = (MDex) target;
    // Events are replayed on the UI thread so handlers can touch views; runOnUiThread runs at once
    // when already on it.
    apl.runOnUiThread(taskRunnable);
  }
  
  @Override
  public void execute() {
    ((T_2) this.target).a();
  }
  
  @Override
  public void cancelPendingSubMenu(MenuModel menu, MenuItemModel item) {
    MenuPopupController controller = (MenuPopupController) target;
    controller.handler.removeCallbacksAndMessages(menu);
  }
  
  @Override
  public void onActivityResult(Object result) {
    // Kinds 23 to 26 handle the Bluetooth enable request of each screen; any other kind treats
    // target as PrinterSetup and result as its own exit codes.
    switch (kind) {
        case 23:
            int result1 = ((ActivityResult) result).a;
            BthDiscovery btDiscover = (BthDiscovery) target;
            btDiscover.hideProgressDialog();
            btDiscover.enableRequested = false;
            if (result1 == Activity.RESULT_OK) {
                BthDiscovery.setBluetoothState(btDiscover, true);
                if (btDiscover.btEnabled) {
                    btDiscover.discoverer = new BluetoothService(btDiscover, btDiscover.commsMode);
                    btDiscover.discoverer.stateListener = new DiscoveryEventHandler(btDiscover);
                }
                btDiscover.requestBluetoothPermissions();
                return;
            }
            btDiscover.statusText.setText(btDiscover.getString(2131755055));
            // 80 is the exit code this class uses for Bluetooth being refused, here and in the
            // other three screens.
            btDiscover.resultCode = 80;
            BthDiscovery.setBluetoothState(btDiscover, false);
            btDiscover.finishWithResult();

        break;
        case 24:
            int result2 = ((ActivityResult) result).a;
            BthScanToPair btScanner = (BthScanToPair) target;
            btScanner.enableRequested = false;
            btScanner.hideProgressDlg();
            if (result2 == Activity.RESULT_OK) {
                Log.i("vmsBthScanToPair", "REQUEST_ENABLE_BT=RESULT_OK");
                btScanner.bluetoothEnabled = true;
                AppLog.putBoolean(APP.prefs, "bt_pwr_granted", true);
                btScanner.enableRequested = false;
                btScanner.initComms();
                btScanner.askBluetoothPermission();
                return;
            }
            Log.w("vmsBthScanToPair", "REQUEST_ENABLE_BT.RESULT:" + result2);
            btScanner.resultCode = 80;
            btScanner.bluetoothEnabled = false;
            AppLog.putBoolean(APP.prefs, "bt_pwr_granted", false);
            btScanner.enableRequested = false;
            btScanner.exitActivity();
        break;
        case 25:
            int result3 = ((ActivityResult) result).a;
            BthTapToPair btTapper = (BthTapToPair) target;
            btTapper.enableRequested = false;
            if (result3 == Activity.RESULT_OK) {
                btTapper.bluetoothEnabled = true;
                AppLog.putBoolean(APP.prefs, "bt_pwr_granted", true);
                btTapper.enableRequested = false;
                if (btTapper.bluetoothEnabled) {
                    btTapper.bluetoothService = new BluetoothService(btTapper, btTapper.commsMode);
                    btTapper.bluetoothService.stateListener = new ActivityEventHandler(btTapper);
                }
                btTapper.askBluetoothPermission();
                return;
            }
            Log.e("vmsBthTapToPair", "onActivityResult.REQUEST_ENABLE_BT.FAILED");
            btTapper.bluetoothEnabled = false;
            AppLog.putBoolean(APP.prefs, "bt_pwr_granted", false);
            btTapper.enableRequested = false;
            btTapper.resultCode = 80;
            btTapper.exitActivity();
        break;
        case 26:
            int result4 = ((ActivityResult) result).a;
            DX30Settings dx30Settings = (DX30Settings) target;
            dx30Settings.dismissProgressDialog();
            if (result4 == Activity.RESULT_OK) {
                Log.i("vmsDX30Settings", "REQUEST_ENABLE_BT=RESULT_OK");
                AppLog.putBoolean(APP.prefs, "bt_pwr_granted", true);
                dx30Settings.enableRequested = false;
                ((BluetoothService) APP.deviceStore).stateListener = new DX30EventHandler(dx30Settings);
                dx30Settings.btSettings = new Dx30Protocol();
                dx30Settings.askBluetoothPermission();
                return;
            }
            Log.w("vmsDX30Settings", "REQUEST_ENABLE_BT.RESULT:" + result4);
            dx30Settings.exitCode = 80;
            AppLog.putBoolean(APP.prefs, "bt_pwr_granted", false);
            dx30Settings.enableRequested = false;
            dx30Settings.exitActivity();
        break;
        default:
            int result5 = ((ActivityResult) result).a;
            PrinterSetup printerSetup = (PrinterSetup) target;
            switch (result5) {
                case 80:
                    EdiTools.showToast(printerSetup, "bluetooth unavailable",false);
                break;
                case 81:
                    // 17 characters is the length of a colon-separated Bluetooth address; only a
                    // different length ends the screen with 81.
                    if (printerSetup.addressText.length() != 17) {
                        printerSetup.resultCode = 81;
                        printerSetup.finish();
                    }
                break;
                case 82: // 0x52
                case 83: // 'S'
                    Log.w("vmsPrinterSetup", "REQUEST_GET_BT_BOND.exit_code:" + result5);
                break;
                case 84: // 'T'
                    EdiTools.showToast(printerSetup, "bluetooth permission not granted", false);
                break;
                case 96: // '`'
                    Log.d("vmsPrinterSetup", "ERR_USER_CANCELLED");
                break;
                case 77://'M'
                    printerSetup.pendingRequest = 11;
                break;
                default:
                    AppLog.logValue("REQUEST_GET_BT_BOND.default:", result5, "vmsPrinterSetup");
                break;
            }
        break;
    }
  }
  
  public float getSymmetricDistance(ResultPoint resultPoint, ResultPoint resultPoint2) {
    float computeTimingDistance = computeTimingDistance((int) resultPoint.x, (int) resultPoint.y, (int) resultPoint2.x, (int) resultPoint2.y);
    float computeTimingDistance2 = computeTimingDistance((int) resultPoint2.x, (int) resultPoint2.y, (int) resultPoint.x, (int) resultPoint.y);
    // Measured both ways because either direction can fail and yield NaN. A finder pattern spans 7
    // modules, so one distance is divided by 7 and the sum of two by 14. NaN both ways returns
    // NaN.
    if (Float.isNaN(computeTimingDistance)) {
        return computeTimingDistance2 / 7.0f;
    }
    return Float.isNaN(computeTimingDistance2) ? computeTimingDistance / 7.0f : (computeTimingDistance + computeTimingDistance2) / 14.0f;
  }
  
  public void correctErrors(int[] received, int twoS) throws GaloisFieldException {
    int[] coefficients = received;
    if (received.length == 0) {
        throw new IllegalArgumentException();
    }
    int length = received.length;
    // Leading zero coefficients are dropped for evaluation only, and an all-zero input becomes the
    // single coefficient 0. Error positions are still counted against received.length.
    if (length > 1 && received[0] == 0) {
        int firstNonZero;
        for (firstNonZero = 1; firstNonZero < length && received[firstNonZero] == 0; firstNonZero++) {}
        if (firstNonZero == length) {
            coefficients = new int[]{0};
        } else {
            int remaining = length - firstNonZero;
            coefficients = new int[remaining];
            System.arraycopy(received, firstNonZero, coefficients, 0, remaining);
        }
    }
    // syndromes: the received polynomial evaluated at the generator powers
    int[] syndromes = new int[twoS];
    boolean noError = true;
    GaloisField field = (GaloisField) target;
    for (int i = 0; i < twoS; i++) {
        int point = field.expTable[field.generatorBase + i];
        int value;
        // At point 0 only the constant term, the last entry, survives; at point 1 every power is
        // 1, so the value is the XOR of all coefficients. Other points use Horner's rule.
        if (point == 0) {
            value = coefficients[coefficients.length - 1];
        } else if (point == 1) {
            value = 0;
            for (int coefficient : coefficients) {
                value ^= coefficient;
            }
        } else {
            value = coefficients[0];
            for (int j = 1; j < coefficients.length; j++) {
                value = field.multiply(point, value) ^ coefficients[j];
            }
        }
        // Stored in reverse so the array is highest degree first, like every coefficient array
        // here.
        syndromes[twoS - 1 - i] = value;
        if (value != 0) {
            noError = false;
        }
    }
    // All syndromes zero means nothing to correct; received is left untouched.
    if (noError) {
        return;
    }
    Polynomial divisor = new Polynomial(field, syndromes);
    if (twoS < 0) {
        throw new IllegalArgumentException();
    }
    // Coefficients are highest degree first, so 1 followed by twoS zeros is x^twoS.
    int[] monomial = new int[twoS + 1];
    monomial[0] = 1;
    Polynomial remainder = new Polynomial(field, monomial);
    // Arranged so that, after the swap at the top of the loop, the higher-degree polynomial is the
    // one divided.
    if (remainder.degree() >= divisor.degree()) {
        Polynomial swap = remainder;
        remainder = divisor;
        divisor = swap;
    }
    // extended Euclidean algorithm
    Polynomial zero = field.zeroPoly;
    Polynomial t = field.onePoly;
    Polynomial tLast = zero;
    while (true) {
        Polynomial swap = remainder;
        remainder = divisor;
        divisor = swap;
        // Stops once the remainder's degree drops below half the check count; for example, with
        // twoS of 10 it stops at degree 4 or lower.
        if (divisor.degree() < twoS / 2) {
            break;
        }
        if (divisor.isZero()) {
            throw new GaloisFieldException("r_{i-1} was zero");
        }
        int leadingInverse = field.inverse(divisor.coefficient(divisor.degree()));
        Polynomial quotient = zero;
        Polynomial term;
        for (; remainder.degree() >= divisor.degree() && !remainder.isZero(); remainder = remainder.addOrSubtract(term)) {
            int degreeDiff = remainder.degree() - divisor.degree();
            int scale = field.multiply(remainder.coefficient(remainder.degree()), leadingInverse);
            if (degreeDiff < 0) {
                throw new IllegalArgumentException();
            }
            Polynomial monomialTerm;
            if (scale == 0) {
                monomialTerm = zero;
            } else {
                int[] monomialCoefficients = new int[degreeDiff + 1];
                monomialCoefficients[0] = scale;
                monomialTerm = new Polynomial(field, monomialCoefficients);
            }
            quotient = quotient.addOrSubtract(monomialTerm);
            if (degreeDiff < 0) {
                throw new IllegalArgumentException();
            }
            GaloisField divisorField = (GaloisField) divisor.owner;
            if (scale == 0) {
                term = divisorField.zeroPoly;
            } else {
                int[] divisorCoefficients = (int[]) divisor.data;
                int divisorLength = divisorCoefficients.length;
                // The trailing zeros multiply by x^degreeDiff, lining the scaled divisor up under
                // the remainder's leading term.
                int[] shifted = new int[degreeDiff + divisorLength];
                for (int j = 0; j < divisorLength; j++) {
                    shifted[j] = divisorField.multiply(divisorCoefficients[j], scale);
                }
                term = new Polynomial(divisorField, shifted);
            }
        }
        GaloisField tField = (GaloisField) t.owner;
        GaloisField quotientField = (GaloisField) quotient.owner;
        if (!quotientField.equals(tField)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        Polynomial product;
        if (!quotient.isZero() && !t.isZero()) {
            int[] quotientCoefficients = (int[]) quotient.data;
            int quotientLength = quotientCoefficients.length;
            int[] tCoefficients = (int[]) t.data;
            int tLength = tCoefficients.length;
            int[] productCoefficients = new int[quotientLength + tLength - 1];
            for (int j = 0; j < quotientLength; j++) {
                int quotientCoefficient = quotientCoefficients[j];
                for (int k = 0; k < tLength; k++) {
                    productCoefficients[j + k] ^= quotientField.multiply(quotientCoefficient, tCoefficients[k]);
                }
            }
            product = new Polynomial(quotientField, productCoefficients);
        } else {
            product = quotientField.zeroPoly;
        }
        Polynomial next = product.addOrSubtract(tLast);
        if (remainder.degree() >= divisor.degree()) {
            throw new IllegalStateException("Division algorithm failed to reduce polynomial?");
        }
        tLast = t;
        t = next;
    }
    // t is the error locator. It is scaled by the inverse of its constant term so that term
    // becomes 1, and omega is scaled by the same factor.
    int sigmaTildeAtZero = t.coefficient(0);
    if (sigmaTildeAtZero == 0) {
        throw new GaloisFieldException("sigmaTilde(0) was zero");
    }
    Polynomial[] sigmaOmega = new Polynomial[2];
    int inverse = field.inverse(sigmaTildeAtZero);
    sigmaOmega[0] = t.multiply(inverse);
    sigmaOmega[1] = divisor.multiply(inverse);
    Polynomial sigma = sigmaOmega[0];
    Polynomial omega = sigmaOmega[1];
    int numErrors = sigma.degree();
    int[] errorLocations;
    if (numErrors == 1) {
        // With one error the locator is 1 + X·x, so the location X is read straight off the x
        // coefficient.
        errorLocations = new int[]{sigma.coefficient(1)};
    } else {
        errorLocations = new int[numErrors];
        int found = 0;
        // Tries every nonzero field element as a root; each location is the inverse of a root. The
        // search stops early once numErrors roots are found.
        for (int j = 1; j < field.size && found < numErrors; j++) {
            if (sigma.evaluateAt(j) == 0) {
                errorLocations[found] = field.inverse(j);
                found++;
            }
        }
        if (found != numErrors) {
            throw new GaloisFieldException("Error locator degree does not match number of roots");
        }
    }
    int errorCount = errorLocations.length;
    int[] errorMagnitudes = new int[errorCount];
    for (int j = 0; j < errorCount; j++) {
        int xiInverse = field.inverse(errorLocations[j]);
        int denominator = 1;
        for (int k = 0; k < errorCount; k++) {
            if (j != k) {
                int factor = field.multiply(errorLocations[k], xiInverse);
                // In characteristic two, 1 + factor just flips the low bit, so this multiplies in
                // the term (1 + Xk/Xi) for every other error.
                denominator = field.multiply(denominator, (factor & 1) == 0 ? factor | 1 : factor & ~1);
            }
        }
        int magnitude = errorMagnitudes[j] = field.multiply(omega.evaluateAt(xiInverse), field.inverse(denominator));
        if (field.generatorBase != 0) {
            errorMagnitudes[j] = field.multiply(magnitude, xiInverse);
        }
    }
    for (int j = 0; j < errorLocations.length; j++) {
        int last = received.length - 1;
        int location = errorLocations[j];
        if (location == 0) {
            throw new IllegalArgumentException();
        }
        // Power e sits at index last - e; for example, with 26 coefficients a location with log 4
        // fixes index 21.
        int position = last - field.logTable[location];
        if (position < 0) {
            throw new GaloisFieldException("Bad error location");
        }
        // Corrects received in place; nothing is returned.
        received[position] ^= errorMagnitudes[j];
    }
}

  public SizedPoint findPattern(float f, int i, int i2, float f2) throws NotFoundException {
      // The search window reaches f2·f pixels each side of (i, i2), clipped to the image, and must
      // be at least three times f wide and high.
      int i3 = (int) (f2 * f);
      int max = Math.max(0, i - i3);
      int min = Math.min(((BitMatrix) this.target).width - 1, i + i3) - max;
      if (min < f * 3.0f) {
          throw NotFoundException.INSTANCE;
      }
      int max2 = Math.max(0, i2 - i3);
      int min2 = Math.min(((BitMatrix) this.target).height - 1, i2 + i3) - max2;
      if (min2 < f * 3.0f) {
          throw NotFoundException.INSTANCE;
      }
      FinderPatternFinder finderPatternFinder = new FinderPatternFinder((BitMatrix) this.target, max, max2, min, min2, f);
      int i4 = finderPatternFinder.width;
      int i5 = finderPatternFinder.left;
      int i6 = i4 + i5;
      int i7 = finderPatternFinder.height;
      int i8 = finderPatternFinder.top + (i7 / 2);
      int[] iArr = new int[3];
      for (int i9 = 0; i9 < i7; i9++) {
          // Rows are tried from the middle outward: offsets 0, -1, +1, -2, +2, and so on.
          int i10 = ((i9 & 1) == 0 ? (i9 + 1) / 2 : -((i9 + 1) / 2)) + i8;
          iArr[0] = 0;
          iArr[1] = 0;
          iArr[2] = 0;
          int i11 = i5;
          // Leading white is skipped so the run counts start on a black pixel.
          while (i11 < i6 && !finderPatternFinder.image.get(i11, i10)) {
              i11++;
          }
          int i12 = 0;
          while (i11 < i6) {
              if (finderPatternFinder.image.get(i11, i10)) {
                  if (i12 == 1) {
                      iArr[1] = iArr[1] + 1;
                  } else if (i12 == 2) {
                      if (finderPatternFinder.isRatioValid(iArr)) {
                          SizedPoint d = finderPatternFinder.crossCheckVertical(i10, i11, iArr);
                          if (d != null) {
                              return d;
                          }
                      }
                      // When the ratio fails, the last run becomes the first and counting goes on
                      // without rescanning the row.
                      iArr[0] = iArr[2];
                      iArr[1] = 1;
                      iArr[2] = 0;
                      i12 = 1;
                  } else {
                      i12++;
                      iArr[i12] = iArr[i12] + 1;
                  }
              } else {
                  if (i12 == 1) {
                      i12++;
                  }
                  iArr[i12] = iArr[i12] + 1;
              }
              i11++;
          }
          // A pattern may run up to the window's right edge, so the counts are checked once more
          // at i6.
          if (finderPatternFinder.isRatioValid(iArr)) {
              SizedPoint d2 = finderPatternFinder.crossCheckVertical(i10, i6, iArr);
              if (d2 != null) {
                  return d2;
              }
          }
      }
      // No confirmed hit; the first stored candidate is returned instead of failing.
      ArrayList arrayList = finderPatternFinder.possibleCenters;
      if (arrayList.isEmpty()) {
          throw NotFoundException.INSTANCE;
      }
      return (SizedPoint) arrayList.get(0);
  }
  
  public void clearValues() {
    SparseIntArray sparseArray = (SparseIntArray) this.target;
    sparseArray.clear();
  }
  
  public void runPendingAction() {
    ((t_2) this.target).g.H();
  }
  
  public void requestInputPermission() {
    ((InputContentInfo) this.target).requestPermission();
  }

  public float computeTimingDistance(int i, int i2, int i3, int i4) {
    boolean steep = Math.abs(i4 - i2) > Math.abs(i3 - i);
    int fromX;
    int fromY;
    int toX;
    int toY;
    // Steep lines swap x and y so the loop always steps along the longer axis; realX and realY
    // swap them back for pixel reads.
    if (steep) {
        fromX = i2;
        fromY = i;
        toX = i4;
        toY = i3;
    } else {
        fromX = i;
        fromY = i2;
        toX = i3;
        toY = i4;
    }
    int dx = Math.abs(toX - fromX);
    int deltaY = toY - fromY;
    int dy = Math.abs(deltaY);
    int error = -dx / 2;
    int xStep = fromX < toX ? 1 : -1;
    int yStep = fromY < toY ? 1 : -1;
    int xLimit = toX + xStep;
    int y = fromY;
    int state = 0;
    for (int x = fromX; x != xLimit; x += xStep) {
        int realX = steep ? y : x;
        int realY = steep ? x : y;
        // states 0 and 2 wait for a white module, state 1 for a black one
        if ((state == 1) == ((BitMatrix) target).get(realX, realY)) {
            if (state == 2) {
                int diffX = x - fromX;
                int diffY = y - fromY;
                return (float) Math.sqrt(diffY * diffY + diffX * diffX);
            }
            state++;
        }
        error += dy;
        if (error > 0) {
            // Stops y from stepping past the end point.
            if (y == toY) {
                break;
            }
            y += yStep;
            error -= dx;
        }
    }
    // Reaching the end while in state 2 counts the line's end as the closing transition.
    if (state == 2) {
        int diffX = xLimit - fromX;
        return (float) Math.sqrt(deltaY * deltaY + diffX * diffX);
    }
    return Float.NaN;
  }
  
  public float sumTimingDistances(int i, int i2, int i3, int i4) {
    float computeTimingDistance = computeTimingDistance(i, i2, i3, i4);
    BitMatrix bitMatrix = (BitMatrix) this.target;
    // Mirrors the end point through (i, i2). If the mirror leaves the image, it is pulled back
    // along the same line by factor f. For example, i=10 and i3=40 mirror to -20, so f = 10/30 and
    // x becomes 0.
    int i5 = i - (i3 - i);
    int i6 = 0;
    float f;
    if (i5 < 0) {
        f = (float) i / (i - i5);
        i5 = 0;
    } else if (i5 >= bitMatrix.width) {
        f = (float) ((bitMatrix.width - 1) - i) / (i5 - i);
        i5 = bitMatrix.width - 1;
    } else {
        f = 1.0f;
    }
    float f1 = i2;
    int i8 = (int) (f1 - ((i4 - i2) * f));
    float f2;
    if (i8 < 0) {
        f2 = f1 / (i2 - i8);
    } else if (i8 >= bitMatrix.height) {
        f2 = (float) ((bitMatrix.height - 1) - i2) / (i8 - i2);
        i6 = bitMatrix.height - 1;
    } else {
        i6 = i8;
        f2 = 1.0f;
    }
    // Both measurements include the start pixel, so 1 is subtracted for the overlap.
    return (computeTimingDistance(i, i2, (int) (((i5 - i) * f2) + i), i6) + computeTimingDistance) - 1.0f;
  }
  
  @Override
  public String toString() {
    switch (this.kind) {
        case 6:
            // Kind 6 expects target to be a String.
            return "<" + (String) target + ">";
        default:
        return super.toString();
    }
  }

  public ActionDispatcher(TextView textView) {
    kind = 3;
    Checks.notNull("textView cannot be null", textView);
    target = new TextHelper(textView);
  }
  
  public ActionDispatcher(EditText editText) {
    kind = 2;
    Checks.notNull("editText cannot be null", editText);
    target = new Polynomial(editText);
  }
  
  public ActionDispatcher(Object obj) {
    kind = 0;
    target = (InputContentInfo) obj;
  }
  
  public ActionDispatcher(Context context) {
    kind = 8;
    target = context.getApplicationContext();
  }
  
  public ActionDispatcher(int i) {
    kind = i;
    switch (i) {
        case 20:
            target = SharedStore.DEFAULT;
            return;
        // Kind 21 leaves target null.
        case 21:
            return;
        default:
            target = new SparseIntArray();
            return;
    }
  }
}
