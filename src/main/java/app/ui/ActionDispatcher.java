package app.ui;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.inputmethod.InputContentInfo;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.bluetooth.BluetoothEventListener;
import app.bluetooth.BluetoothService;
import app.bluetooth.DX30EventHandler;
import app.bluetooth.DiscoveryEventHandler;
import app.bluetooth.Dx30Protocol;
import app.bluetooth.EdiTools;
import app.bluetooth.TaskRunnable;
import finder.FinderPatternFinder;
import finder.SizedPoint;
import util.AppLog;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.BthDiscovery;
import com.peltalia.android.VersatileDEX.BthScanToPair;
import com.peltalia.android.VersatileDEX.BthTapToPair;
import com.peltalia.android.VersatileDEX.DX30Settings;
import com.peltalia.android.VersatileDEX.MDex;
import com.peltalia.android.VersatileDEX.PrinterSetup;

import java.util.ArrayList;

/**
 * One object serves many unrelated callback interfaces. Only onActivityResult and toString read
 * kind; every other method casts target to the one type it expects, so pairing an interface with
 * the wrong target fails with a ClassCastException.
 */
public final class ActionDispatcher implements ActivityResultCallback, BluetoothEventListener {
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
  public void onEvent(int i, int i2, Object obj) {
    TaskRunnable taskRunnable = new TaskRunnable(this, i, i2, obj, 2);
    MDex apl = (MDex) target;
    // Events are replayed on the UI thread so handlers can touch views; runOnUiThread runs at once
    // when already on it.
    apl.runOnUiThread(taskRunnable);
  }
  
  @Override
  public void onActivityResult(Object result) {
    // Kinds 23 to 26 handle the Bluetooth enable request of each screen; any other kind treats
    // target as PrinterSetup and result as its own exit codes.
    switch (kind) {
        case 23:
            int result1 = ((ActivityResult) result).getResultCode();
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
            int result2 = ((ActivityResult) result).getResultCode();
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
            int result3 = ((ActivityResult) result).getResultCode();
            BthTapToPair btTapper = (BthTapToPair) target;
            btTapper.enableRequested = false;
            if (result3 == Activity.RESULT_OK) {
                btTapper.bluetoothEnabled = true;
                AppLog.putBoolean(APP.prefs, "bt_pwr_granted", true);
                btTapper.enableRequested = false;
                if (btTapper.bluetoothEnabled) {
                    btTapper.bthService = new BluetoothService(btTapper, btTapper.commsMode);
                    btTapper.bthService.stateListener = new ActivityEventHandler(btTapper);
                }
                btTapper.askBluetoothPermission();
                return;
            }
            Log.e("vmsBthTapToPair", "onActivityResult.REQUEST_ENABLE_BT.FAILED");
            btTapper.bluetoothEnabled = false;
            AppLog.putBoolean(APP.prefs, "bt_pwr_granted", false);
            btTapper.enableRequested = false;
            btTapper.resultCode = 80;
            btTapper.finishWithResult();
        break;
        case 26:
            int result4 = ((ActivityResult) result).getResultCode();
            DX30Settings dx30Settings = (DX30Settings) target;
            dx30Settings.dismissProgressDialog();
            if (result4 == Activity.RESULT_OK) {
                Log.i("vmsDX30Settings", "REQUEST_ENABLE_BT=RESULT_OK");
                AppLog.putBoolean(APP.prefs, "bt_pwr_granted", true);
                dx30Settings.enableRequested = false;
                ((BluetoothService) APP.dexLink).stateListener = new DX30EventHandler(dx30Settings);
                dx30Settings.protocol = new Dx30Protocol();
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
            int result5 = ((ActivityResult) result).getResultCode();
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
    float computeTimingDistance = sumTimingDistances((int) resultPoint.getX(), (int) resultPoint.getY(), (int) resultPoint2.getX(), (int) resultPoint2.getY());
    float computeTimingDistance2 = sumTimingDistances((int) resultPoint2.getX(), (int) resultPoint2.getY(), (int) resultPoint.getX(), (int) resultPoint.getY());
    // Measured both ways because either direction can fail and yield NaN. A finder pattern spans 7
    // modules, so one distance is divided by 7 and the sum of two by 14. NaN both ways returns
    // NaN.
    if (Float.isNaN(computeTimingDistance)) {
        return computeTimingDistance2 / 7.0f;
    }
    return Float.isNaN(computeTimingDistance2) ? computeTimingDistance / 7.0f : (computeTimingDistance + computeTimingDistance2) / 14.0f;
  }
  
  public SizedPoint findPattern(float f, int i, int i2, float f2) throws NotFoundException {
      // The search window reaches f2·f pixels each side of (i, i2), clipped to the image, and must
      // be at least three times f wide and high.
      int i3 = (int) (f2 * f);
      int max = Math.max(0, i - i3);
      int min = Math.min(((BitMatrix) this.target).getWidth() - 1, i + i3) - max;
      if (min < f * 3.0f) {
          throw NotFoundException.getNotFoundInstance();
      }
      int max2 = Math.max(0, i2 - i3);
      int min2 = Math.min(((BitMatrix) this.target).getHeight() - 1, i2 + i3) - max2;
      if (min2 < f * 3.0f) {
          throw NotFoundException.getNotFoundInstance();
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
          throw NotFoundException.getNotFoundInstance();
      }
      return (SizedPoint) arrayList.get(0);
  }
  
  public void clearValues() {
    SparseIntArray sparseArray = (SparseIntArray) this.target;
    sparseArray.clear();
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
    } else if (i5 >= bitMatrix.getWidth()) {
        f = (float) ((bitMatrix.getWidth() - 1) - i) / (i5 - i);
        i5 = bitMatrix.getWidth() - 1;
    } else {
        f = 1.0f;
    }
    float f1 = i2;
    int i8 = (int) (f1 - ((i4 - i2) * f));
    float f2;
    if (i8 < 0) {
        f2 = f1 / (i2 - i8);
    } else if (i8 >= bitMatrix.getHeight()) {
        f2 = (float) ((bitMatrix.getHeight() - 1) - i2) / (i8 - i2);
        i6 = bitMatrix.getHeight() - 1;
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
        // Kind 21 leaves target null.
        case 21:
            return;
        default:
            target = new SparseIntArray();
            return;
    }
  }
}
