/*
 * Adapter for Z6700 records: removes the authorize_type and event_index entries from each record
 * before passing the rest to the subclass's OnReceiveRecord, and accepts GPS data without using
 * it.
 */
package SyroNix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Z6700 extends EventWithGps {
    @Override
    protected boolean OnReceiveRecord__(List<Map.Entry<String, String>> datas) {
        List<Map.Entry<String, String>> mList = new ArrayList<Map.Entry<String, String>>();
        for (Map.Entry<String, String> entry : datas) {
            if (!"authorize_type".equals(entry.getKey()) && !"event_index".equals(entry.getKey()))
                mList.add(entry);
        }

        return OnReceiveRecord(mList);
    }

    @Override
    protected boolean OnReceiveGPS(List<Map.Entry<String, String>> datas) {
        return true;
    }

    protected abstract boolean OnReceiveRecord(List<Map.Entry<String, String>> datas);
}
