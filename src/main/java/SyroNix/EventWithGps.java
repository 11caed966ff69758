/*
 * Adds decoding of batched GPS fixes and batched attendance records to the receiver. Each override
 * first checks the declared entry count against the payload length. It then decodes each
 * fixed-size entry into a list of name/value string pairs and passes the lists, in order, to an
 * abstract callback. The first callback that returns false stops the loop, and the reply carries
 * status 5; otherwise it carries 0. Device timestamps count seconds from the base instant built in
 * the constructor, and adding mMilliSecondsFor2000 turns them into epoch milliseconds.
 */
package SyroNix;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract class EventWithGps extends DeviceReceiver {
	/**
	 * Number of event index slots in each record; they sit at record offsets 14, 16 and 18.
	 */
	public final int MAX_RECORD_EVENT_NUM = 3;
	/**
	 * Builds the base instant from the values set below, in the JVM default time zone, so
	 * converted timestamps depend on that zone.
	 */
	EventWithGps() {
		Calendar date = Calendar.getInstance();
		date.set(2000, 0, 1, 0, 0, 0);
		date.set(Calendar.MILLISECOND, 0);
		mMilliSecondsFor2000 = date.getTimeInMillis();
	}
	@Override
	Package ReceiveGPSRecord(Package pack) {
		byte[] RecordData = pack.GetData();
		if (RecordData == null || RecordData.length < 1
				|| 1 + (RecordData[0] & 0xff) * GPSRECORDSIZE > RecordData.length) {
			return new Package(pack.DeviceID, (byte) 5 , pack.PackageNumber, pack.DevType, null, 0);
		}
		double longitude;
		double latitude;
		
		long seconds;
		long ms;
		int vol;
		List<Map.Entry<String, String>> list = null;
		int i;
		for(i = 0;i < (RecordData[0] & 0xff);i++){
			// The cast to int restores the sign of the 32-bit value before scaling, so 0xFFFFFFFF
			// gives -0.000001, not about 4294.97.
			longitude = (double) (int) GetInt32(RecordData, 1 + (i * GPSRECORDSIZE)) / 1000000;
			latitude = (double) (int) GetInt32(RecordData, 1 + (i * GPSRECORDSIZE) + 4) / 1000000;
			seconds = GetInt32(RecordData, 1 + (i * GPSRECORDSIZE) + 8);
			vol = GetInt16(RecordData, 1 + (i * GPSRECORDSIZE) + 12);
			
			list = new LinkedList<Map.Entry<String,String>>();
			list.add(new AbstractMap.SimpleEntry<String,String>("device_id",Long.toString(pack.DeviceID)));
			// Out-of-range coordinates are sent as "invalid" for both keys instead of numbers. A
			// longitude of exactly -180 also counts as out of range.
			if(longitude <= -180 || longitude > 180 || latitude < -90 || latitude > 90){
				list.add(new AbstractMap.SimpleEntry<String,String>("longitude","invalid"));
				list.add(new AbstractMap.SimpleEntry<String,String>("latitude","invalid"));
			}else{
				list.add(new AbstractMap.SimpleEntry<String,String>("longitude",Double.toString(longitude)));
				list.add(new AbstractMap.SimpleEntry<String,String>("latitude",Double.toString(latitude)));
			}
			ms = seconds * 1000 + this.mMilliSecondsFor2000;
			list.add(new AbstractMap.SimpleEntry<String,String>("time_milliseconds",Long.toString(ms)));
			list.add(new AbstractMap.SimpleEntry<String,String>("device_voltage",Integer.toString(vol)));
			
			// After a failed callback the remaining entries are not handed on, and the whole batch
			// is answered with status 5.
			if(!OnReceiveGPS(list))
			{				
				break;
			}
		}
		Package ReturnPackage;
		// i is below the count only when the loop above broke early.
		if(i < (RecordData[0] & 0xff))
			ReturnPackage = new Package(pack.DeviceID, (byte) 5 , pack.PackageNumber, pack.DevType, null, 0);
		else
			ReturnPackage = new Package(pack.DeviceID, (byte) 0 , pack.PackageNumber, pack.DevType, null, 0);
		return ReturnPackage;
	}
	@Override
	Package ReceiveRecord(Package pack) {
		Package ReturnPackage = null;
		byte[] record = pack.GetData();
		if (record != null && record.length >= 2
				&& 2 + (((record[0] & 0xff) << 8) + (record[1] & 0xff)) * RECORD_SIZE <= record.length) {
			int num = ((record[0] & 0xff) << 8) + (record[1] & 0xff);
			int i;
			int j;
			int type;
			long card;
			long customer;
			long unixtime;
			long ms;
			int[] evt_idx = new int[MAX_RECORD_EVENT_NUM];
			double longitude, latitude;
			List<java.util.Map.Entry<String, String>> list = null;
			for (i = 0  ; i < num; i++) {				
				type = GetInt16(record, 2 + (i * RECORD_SIZE));
				card = GetInt32(record, 2 + (i * RECORD_SIZE) + 2);
				customer = GetInt32(record, 2 + (i * RECORD_SIZE) + 6);
				unixtime = GetInt32(record, 2 + (i * RECORD_SIZE) + 10);
				for (j = 0; j < MAX_RECORD_EVENT_NUM; j++) {
					evt_idx[j] = GetInt16(record, 2 + (i * RECORD_SIZE)	+ 14 + (j * 2));
				}
				
				longitude = (double) (int) GetInt32(record, 2 + (i * RECORD_SIZE)	+ 24) / 1000000;
				latitude = (double) (int) GetInt32(record, 2 + (i * RECORD_SIZE)	+ 28) / 1000000;
				
				list = new LinkedList<java.util.Map.Entry<String, String>>();
				list.add(new AbstractMap.SimpleEntry<String, String>("device_id",	Long.toString(pack.DeviceID)));
				// Only bit 0 of type is used: 1 means fingerprint, 0 means card.
				if ((type & 1) == 1)
					list.add(new AbstractMap.SimpleEntry<String, String>("authorize_type","fingerprint"));
				else
					list.add(new AbstractMap.SimpleEntry<String, String>("authorize_type","card"));
				list.add(new AbstractMap.SimpleEntry<String, String>("inspector_card",String.format("%x", card)));
				list.add(new AbstractMap.SimpleEntry<String, String>("spot_card",String.format("%x", customer)));
				ms = unixtime * 1000 + this.mMilliSecondsFor2000;
				list.add(new AbstractMap.SimpleEntry<String, String>("time_milliseconds",Long.toString(ms)));
				// Slots holding 0xffff are skipped, so a list carries between zero and three
				// entries under the same key "event_index". Consumers must read them as repeated
				// keys, not as a map.
				for(int ii = 0; ii<MAX_RECORD_EVENT_NUM;ii++)
				{
					if(evt_idx[ii] != 0xffff)
						list.add(new AbstractMap.SimpleEntry<String, String>("event_index",Integer.toString(evt_idx[ii])));
				}
				if (longitude <= -180 || longitude > 180 || latitude < -90
						|| latitude > 90) {
					list.add(new AbstractMap.SimpleEntry<String, String>("longitude", "invalid"));
					list.add(new AbstractMap.SimpleEntry<String, String>("latitude", "invalid"));
				} else {
					list.add(new AbstractMap.SimpleEntry<String, String>("longitude", Double.toString(longitude)));
					list.add(new AbstractMap.SimpleEntry<String, String>("latitude", Double.toString(latitude)));
				}
				
				if(!OnReceiveRecord__(list))
					break;
			}
			if(i < num)
				ReturnPackage = new Package(pack.DeviceID, (byte) 5,pack.PackageNumber, pack.DevType, null, 0);
			else
				ReturnPackage = new Package(pack.DeviceID, (byte) 0,pack.PackageNumber, pack.DevType, null, 0);
		}
		// Reached when the payload is null, shorter than 2 bytes, or shorter than its declared
		// count requires.
		if (ReturnPackage == null) {
			ReturnPackage = new Package(pack.DeviceID, (byte) 5, // 错误
					pack.PackageNumber, pack.DevType, null, 0);
		}
		return ReturnPackage;
	}
	/**处理成功后才能返回true*/
	protected abstract boolean OnReceiveRecord__(List<java.util.Map.Entry<String,String>> list);
	/**处理成功后才能返回true*/
	protected abstract boolean OnReceiveGPS(List<java.util.Map.Entry<String,String>> list);

	/**
	 * Bytes per record in ReceiveRecord's payload; the 2-byte count field is not included.
	 */
	private final int RECORD_SIZE = 32;
	/**
	 * Bytes per entry in ReceiveGPSRecord's payload; the 1-byte count field is not included.
	 */
	private final int GPSRECORDSIZE = 14;
	/**
	 * Epoch milliseconds of the base instant, set once in the constructor and added to every
	 * device timestamp.
	 */
	private long mMilliSecondsFor2000;
}
