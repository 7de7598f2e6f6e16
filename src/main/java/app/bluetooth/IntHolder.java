package app.bluetooth;

public final class IntHolder {
  public int value;
  public IntHolder() {}
  public final void setValue(String s) {
    // Integer.parseInt throws NumberFormatException on null, empty or non-numeric text, and value
    // then keeps its old value.
    this.value = Integer.parseInt(s);
  }
}
