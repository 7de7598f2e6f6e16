/*
 * Bundles unrelated callbacks and helpers in one object whose `kind` picks the behaviour and whose
 * `target` is cast to whatever type each method needs. Activity results from Bluetooth-enable
 * requests are routed by `kind` to one of four Bluetooth screens, with `PrinterSetup` as the
 * fallback. Bluetooth events are posted onto the `MDex` UI thread. With a `BitMatrix` target, it
 * measures module size along the line between two patterns and searches a window around an
 * estimated point for an alignment pattern. The caller must pair each method with a matching
 * target type, or the cast fails with a `ClassCastException`.
 */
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
import finder.AlignmentPatternFinder;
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

public final class ActionDispatcher implements ActivityResultCallback, BluetoothEventListener {
  /**
   * Chooses the branch in `onActivityResult` (23 to 26, anything else goes to `PrinterSetup`) and
   * in `toString` (6); the single-argument constructors fix it at 0, 8 or the given value.
   */
  public final int kind;
  /**
   * Its runtime type must match the method being called: `MDex`, one of the Bluetooth activities,
   * `PrinterSetup`, `BitMatrix`, `SparseIntArray`, `InputContentInfo` or `String`.
   */
  public Object target;

  public ActionDispatcher(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Steps a counter from 0 that wraps to 0 on reaching runLength, counting each wrap. For example,
   * steps=7 and runLength=3 gives 2. With runLength of 1 every step wraps, so the result is steps;
   * with runLength of 0 or less every step and the final check count, giving steps+1.
   */
  public static int countFullRuns(int steps, int runLength) {
    int step = 0;
    int counter = 0;
    int runs = 0;
    while (step < steps) {
        int next = counter + 1;
        if (next == runLength) {
            next = 0;
            runs++;
        } else if (next > runLength) {
            // Reached only when runLength is 0 or less, because for larger values the counter
            // resets to 0 before it can pass runLength; the counter then restarts at 1 rather than
            // 0.
            runs++;
            next = 1;
        }
        counter = next;
        step++;
    }
    // For runLength of 1 or more the counter always ends below runLength, so this only adds a run
    // when runLength is 0 or negative.
    if (counter + 1 > runLength) {
        runs++;
    }
    return runs;
}
  
  @Override
  public void onEvent(int i, int i2, Object obj) {
    // The event arguments are packed into a `TaskRunnable` with mode 2, so listener work happens
    // on the `MDex` UI thread rather than the calling thread; target must be an `MDex` here.
    TaskRunnable taskRunnable = new TaskRunnable(this, i, i2, obj, 2);
    ((MDex) target).runOnUiThread(taskRunnable);
  }
  
  @Override
  public void onActivityResult(Object result) {
    // Every branch casts result to `ActivityResult` and target to the activity that `kind` names,
    // so a dispatcher built with a mismatched pair fails here.
    switch (kind) {
        case 23:
            int result1 = ((ActivityResult) result).getResultCode();
            BthDiscovery btDiscover = (BthDiscovery) target;
            btDiscover.hideProgressDialog();
            btDiscover.enableRequested = false;
            if (result1 == Activity.RESULT_OK) {
                // On success the state is set first, and a `BluetoothService` with a
                // `DiscoveryEventHandler` listener is created only if `btEnabled` is then true;
                // the permission request follows either way.
                BthDiscovery.setBluetoothState(btDiscover, true);
                if (btDiscover.btEnabled) {
                    btDiscover.discoverer = new BluetoothService(btDiscover, btDiscover.commsMode);
                    btDiscover.discoverer.stateListener = new DiscoveryEventHandler(btDiscover);
                }
                btDiscover.requestBluetoothPermissions();
                return;
            }
            // Any result other than `RESULT_OK` shows a status string, sets result code 80 (the
            // code the `PrinterSetup` branch reports as "bluetooth unavailable") and finishes the
            // screen.
            btDiscover.statusText.setText(btDiscover.getString(2131755055));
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
                // The outcome is saved under `bt_pwr_granted` in `APP.prefs` on both paths, so the
                // stored flag tracks the latest answer to the enable request.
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
            // A refusal leaves with result code 80, the same exit the other Bluetooth screens use.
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
                    // Same order as the scan-to-pair branch: the service and its
                    // `ActivityEventHandler` listener are set up before the Bluetooth permission
                    // is requested.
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
            // Here the result code itself carries the outcome; only 81 and 77 change state, and
            // the other codes just show a toast or log.
            switch (result5) {
                case 80:
                    EdiTools.showToast(printerSetup, "bluetooth unavailable",false);
                break;
                case 81:
                    // With code 81, the screen closes with result 81 only when the entered address
                    // is not exactly 17 characters long; otherwise it stays open.
                    if (printerSetup.addressText.length() != 17) {
                        printerSetup.resultCode = 81;
                        printerSetup.finish();
                    }
                break;
                case 82:
                case 83:
                    Log.w("vmsPrinterSetup", "REQUEST_GET_BT_BOND.exit_code:" + result5);
                break;
                case 84:
                    EdiTools.showToast(printerSetup, "bluetooth permission not granted", false);
                break;
                case 96:
                    Log.d("vmsPrinterSetup", "ERR_USER_CANCELLED");
                break;
                // Code 77 does not finish the screen; it marks request 11 as pending for
                // `PrinterSetup` to act on.
                case 77:
                    printerSetup.pendingRequest = 11;
                break;
                default:
                    AppLog.logValue("REQUEST_GET_BT_BOND.default:", result5, "vmsPrinterSetup");
                break;
            }
        break;
    }
  }
  
  public float calculateModuleSizeOneWay(ResultPoint pattern, ResultPoint otherPattern) {
    // Measures from each pattern toward the other, each time using both directions along the line,
    // so both estimates are taken across the two patterns.
    float forward = sizeOfBlackWhiteBlackRunBothWays((int) pattern.getX(), (int) pattern.getY(), (int) otherPattern.getX(), (int) otherPattern.getY());
    float backward = sizeOfBlackWhiteBlackRunBothWays((int) otherPattern.getX(), (int) otherPattern.getY(), (int) pattern.getX(), (int) pattern.getY());
    if (Float.isNaN(forward)) {
        return backward / 7.0f;
    }
    // A NaN measurement is dropped and the other is divided by 7 alone; when both are valid they
    // are averaged, for example forward 70 and backward 72 give 142/14 ≈ 10.14. If both are NaN,
    // the result is NaN.
    return Float.isNaN(backward) ? forward / 7.0f : (forward + backward) / 14.0f;
  }
  
  public SizedPoint findAlignmentInRegion(float moduleSize, int centerX, int centerY, float allowanceFactor) throws NotFoundException {
      // The search window reaches allowanceFactor·moduleSize pixels each side of (centerX,
      // centerY), clipped to the image, and must be at least three times moduleSize wide and high.
      int allowance = (int) (allowanceFactor * moduleSize);
      int left = Math.max(0, centerX - allowance);
      int width = Math.min(((BitMatrix) this.target).getWidth() - 1, centerX + allowance) - left;
      if (width < moduleSize * 3.0f) {
          throw NotFoundException.getNotFoundInstance();
      }
      int top = Math.max(0, centerY - allowance);
      int height = Math.min(((BitMatrix) this.target).getHeight() - 1, centerY + allowance) - top;
      if (height < moduleSize * 3.0f) {
          throw NotFoundException.getNotFoundInstance();
      }
      AlignmentPatternFinder alignmentFinder = new AlignmentPatternFinder((BitMatrix) this.target, left, top, width, height, moduleSize);
      int searchWidth = alignmentFinder.width;
      int startX = alignmentFinder.left;
      int endX = searchWidth + startX;
      int searchHeight = alignmentFinder.height;
      int middleY = alignmentFinder.top + (searchHeight / 2);
      int[] stateCount = new int[3];
      for (int n = 0; n < searchHeight; n++) {
          // Rows fan out from the window's middle: n = 0, 1, 2, 3, 4 give middle, −1, +1, −2, +2,
          // so rows near the estimated centre are tried first.
          int row = ((n & 1) == 0 ? (n + 1) / 2 : -((n + 1) / 2)) + middleY;
          stateCount[0] = 0;
          stateCount[1] = 0;
          stateCount[2] = 0;
          int column = startX;
          // Leading white pixels are skipped, so each row's scan starts on a black pixel.
          while (column < endX && !alignmentFinder.image.get(column, row)) {
              column++;
          }
          // The counts hold white, black and white run lengths; the first black pixel moves state
          // 0 to 1, a white one after black moves state 1 to 2, and black in state 2 ends a
          // candidate.
          int state = 0;
          while (column < endX) {
              if (alignmentFinder.image.get(column, row)) {
                  if (state == 1) {
                      stateCount[1] = stateCount[1] + 1;
                  } else if (state == 2) {
                      // A candidate is cross-checked vertically at the column just past its second
                      // white run, and the first one confirmed is returned at once.
                      if (alignmentFinder.isRatioValid(stateCount)) {
                          SizedPoint confirmed = alignmentFinder.crossCheckVertical(row, column, stateCount);
                          if (confirmed != null) {
                              return confirmed;
                          }
                      }
                      // On a failed check, the counts shift left by one run: the trailing white
                      // becomes the leading white and the current black pixel starts a new centre
                      // run, so overlapping candidates are still tested.
                      stateCount[0] = stateCount[2];
                      stateCount[1] = 1;
                      stateCount[2] = 0;
                      state = 1;
                  } else {
                      state++;
                      stateCount[state] = stateCount[state] + 1;
                  }
              } else {
                  if (state == 1) {
                      state++;
                  }
                  stateCount[state] = stateCount[state] + 1;
              }
              column++;
          }
          // A pattern may run up to the window's right edge, so the counts are checked once more
          // at endX.
          if (alignmentFinder.isRatioValid(stateCount)) {
              SizedPoint confirmed = alignmentFinder.crossCheckVertical(row, endX, stateCount);
              if (confirmed != null) {
                  return confirmed;
              }
          }
      }
      // If no row gives a confirmed centre, the first entry the finder has kept in
      // `possibleCenters` is returned; an empty list means no pattern was found.
      ArrayList candidates = alignmentFinder.possibleCenters;
      if (candidates.isEmpty()) {
          throw NotFoundException.getNotFoundInstance();
      }
      return (SizedPoint) candidates.get(0);
  }
  
  public void clearValues() {
    ((SparseIntArray) this.target).clear();
  }
  
  public void requestInputPermission() {
    ((InputContentInfo) this.target).requestPermission();
  }

  public float sizeOfBlackWhiteBlackRun(int startX, int startY, int endX, int endY) {
    // A steep line swaps x and y so that the loop always walks the axis with the larger change,
    // one pixel per step, in Bresenham fashion.
    boolean steep = Math.abs(endY - startY) > Math.abs(endX - startX);
    int fromX;
    int fromY;
    int toX;
    int toY;
    if (steep) {
        fromX = startY;
        fromY = startX;
        toX = endY;
        toY = endX;
    } else {
        fromX = startX;
        fromY = startY;
        toX = endX;
        toY = endY;
    }
    int dx = Math.abs(toX - fromX);
    int deltaY = toY - fromY;
    int dy = Math.abs(deltaY);
    // The error starts at −dx/2 so the minor coordinate steps at the midpoint; for example dx=10
    // and dy=4 move y on the 3rd, 5th, 8th and 10th steps.
    int error = -dx / 2;
    int xStep = fromX < toX ? 1 : -1;
    int yStep = fromY < toY ? 1 : -1;
    int xLimit = toX + xStep;
    int y = fromY;
    int state = 0;
    for (int x = fromX; x != xLimit; x += xStep) {
        // Coordinates are swapped back for sampling, because x and y were exchanged for steep
        // lines.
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
            // Once y has reached its target value, the walk stops rather than stepping past the
            // end point on the minor axis.
            if (y == toY) {
                break;
            }
            y += yStep;
            error -= dx;
        }
    }
    // Ending inside the final black run counts as a complete run, measured to one step beyond the
    // end; for example (0,0) to (10,0) gives 11. Any other ending gives NaN.
    if (state == 2) {
        int diffX = xLimit - fromX;
        return (float) Math.sqrt(deltaY * deltaY + diffX * diffX);
    }
    return Float.NaN;
  }
  
  public float sizeOfBlackWhiteBlackRunBothWays(int fromX, int fromY, int toX, int toY) {
    float forward = sizeOfBlackWhiteBlackRun(fromX, fromY, toX, toY);
    BitMatrix bitMatrix = (BitMatrix) this.target;
    // Mirrors the end point through (fromX, fromY). If the mirror leaves the image, it is pulled
    // back along the same line by factor scale. For example, fromX=10 and toX=40 mirror to -20, so
    // scale = 10/30 and x becomes 0.
    int otherToX = fromX - (toX - fromX);
    int otherToY = 0;
    float scale;
    if (otherToX < 0) {
        scale = (float) fromX / (fromX - otherToX);
        otherToX = 0;
    } else if (otherToX >= bitMatrix.getWidth()) {
        scale = (float) ((bitMatrix.getWidth() - 1) - fromX) / (otherToX - fromX);
        otherToX = bitMatrix.getWidth() - 1;
    } else {
        scale = 1.0f;
    }
    float fromYFloat = fromY;
    // The y mirror uses the x scale so the line keeps its direction; for example fromY=5 and
    // toY=25 with scale 1 give −15, so scaleY = 5/20 = 0.25, y is clipped to 0 and the x end point
    // is pulled in by the same factor.
    int mirroredY = (int) (fromYFloat - ((toY - fromY) * scale));
    float scaleY;
    if (mirroredY < 0) {
        scaleY = fromYFloat / (fromY - mirroredY);
    } else if (mirroredY >= bitMatrix.getHeight()) {
        scaleY = (float) ((bitMatrix.getHeight() - 1) - fromY) / (mirroredY - fromY);
        otherToY = bitMatrix.getHeight() - 1;
    } else {
        otherToY = mirroredY;
        scaleY = 1.0f;
    }
    // One is subtracted because the start pixel is counted by both walks; for example runs of 36
    // and 35 give 70.
    return (sizeOfBlackWhiteBlackRun(fromX, fromY, (int) (((otherToX - fromX) * scaleY) + fromX), otherToY) + forward) - 1.0f;
  }
  
  @Override
  public String toString() {
    // Only kind 6 has a custom form, wrapping a `String` target in angle brackets; the cast fails
    // if target is not a string.
    switch (this.kind) {
        case 6:
            return "<" + (String) target + ">";
        default:
        return super.toString();
    }
  }

  public ActionDispatcher(Object obj) {
    kind = 0;
    // The cast makes construction fail at once unless obj is an `InputContentInfo`, which
    // `requestInputPermission` later relies on.
    target = (InputContentInfo) obj;
  }
  
  public ActionDispatcher(Context context) {
    kind = 8;
    // Only the application context is kept, not the given context.
    target = context.getApplicationContext();
  }
  
  public ActionDispatcher(int kind) {
    this.kind = kind;
    // Kind 21 leaves target null; every other kind gets its own empty `SparseIntArray` for
    // `clearValues` to clear.
    switch (kind) {
        case 21:
            return;
        default:
            target = new SparseIntArray();
            return;
    }
  }
}
