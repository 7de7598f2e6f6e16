package app.bluetooth;

public final class IntHolder {
  public int ID;
  public IntHolder() {}
  public final void setValue(String s) {
    // Integer.parseInt throws NumberFormatException on null, empty or non-numeric text, and ID
    // then keeps its old value.
    this.ID = Integer.parseInt(s);
  }
}
