/*
 * Marks an Activation screen as changed after each edit of a watched field and, unless bOkToWatch
 * is set, revalidates its input.
 */
package app.bluetooth;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import com.peltalia.android.VersatileDEX.Activation;

/**
 * Modes 0–2 watch Activation input fields.
 */
public final class MultiTextWatcher implements TextWatcher
{
  public final int mode;
  /**
   * For modes 0 to 2 this must be the Activation, since afterTextChanged casts it.
   */
  public final KeyEvent.Callback source;

  public MultiTextWatcher(KeyEvent.Callback source, int mode)
  {
    this.mode = mode;
    this.source = source;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    // No mode does anything here; all the work happens in afterTextChanged.
    switch (mode)
    {
      case 0:
      case 1:
      case 2:
        break;
      default:
        break;
    }

  }

  @Override
  public void afterTextChanged(Editable s)
  {
    switch (mode)
    {
      case 0:
      case 1:
      case 2:
        Activation activate = (Activation) source;
        activate.bChanged = true;
        // bOkToWatch lets text be set in code without running validation on each change.
        if (!activate.bOkToWatch)
          activate.isInputValid();
        break;
      default:
        break;
    }
  }
}
