package app.ipc;

import android.os.IInterface;

/**
 * Client view of the data collection service, "com.intermec.datacollectionservice.IDataCollectionService".
 */
public interface DataCollectionService extends IInterface {
}
