/*
 * Passes each Z6900 record unchanged to the subclass's OnReceiveRecord, without removing any
 * entries as Z6700 does.
 */
package SyroNix;

import java.util.List;
import java.util.Map;

public abstract class Z6900 extends EventWithGps {
    @Override
    protected boolean OnReceiveRecord__(List<Map.Entry<String, String>> datas) {
        return OnReceiveRecord(datas);
    }

    protected abstract boolean OnReceiveRecord(List<Map.Entry<String, String>> datas);
}
