/*
 * Tab fragments report their index and take new data through updateList.
 */
package app.bluetooth;

public interface ListUpdatable {

    int getTabIndex();
    void updateList(Object dataObject, boolean notify);
}
