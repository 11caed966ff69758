/*
 * Decodes incoming device packages by function id and builds a reply package for each one. Process
 * is the entry point: it masks pack.fid, sends the package to one handler and returns that
 * handler's reply. Each reply copies the request's device id, package number and device type, and
 * carries a status byte in the fid slot: 0 on success, 3 for an unrecognised id and 5 when a
 * handler fails. Subclasses supply the clock and the alarm sink, and may override the GPS and
 * record handlers. GetInt16 and GetInt32 decode little-endian payload fields for all handlers.
 */
package SyroNix;

import java.net.SocketAddress;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

abstract class DeviceReceiver {
	void SetRemoteEndPoint(SocketAddress remoteEP) {
		mRemoteEndPoint = remoteEP;
	}
	public SocketAddress GetRemoteEndPoint() {
		return mRemoteEndPoint;
	}
	Package Process(Package pack) {
		Package ReturnPackage = null;
		// Masking turns the signed fid byte into 0..255, so cases such as 0x82 can match; without
		// it 0x82 would read as -126.
		switch (pack.fid & 0xff) {
		case 0x82:
			ReturnPackage = this.ReceiveGPSRecord(pack);
			break;
		case 0x83:
			Server.logger.log(2,"Picture transmission start");
			ReturnPackage = new Package(pack.DeviceID, (byte) 0, pack.PackageNumber, pack.DevType, null, 0);
			break;
		// Picture data packets get no reply: ReturnPackage stays null here, so callers of Process
		// must accept a null result. The first two payload bytes hold the packet index,
		// little-endian.
		case 0x84:
			byte[] data = pack.GetData();
			if (data != null && data.length >= 2) {
				int index = GetInt16(data, 0);
				Server.logger.log(2,"Picture transmission package " + index);
			}
			break;
		case 0x25:
			ReturnPackage = this.SyncTimeProc(pack);
			break;
		case 0x41:
			ReturnPackage = this.ReceiveRecord(pack);
			break;
		case 0x45:
			ReturnPackage = this.ReceiveAlarm(pack);
			break;
		// Any other function id gets an empty reply with status 3.
		default:
			ReturnPackage = new Package(pack.DeviceID, (byte) 3, pack.PackageNumber, pack.DevType, null, 0);
			break;
		}
		return ReturnPackage;
	}
	/**
	 * Replies with the time from OnSyncTime as 9 bytes: the four decimal digits of the year, most
	 * significant first, then month 1-12, day, hour, minute and second. A year of 1234 gives
	 * data[0..3] = 1,2,3,4.
	 */
	Package SyncTimeProc(Package pack) {
		Calendar c = OnSyncTime();
		byte[] data = new byte[9];
		int year = c.get(Calendar.YEAR);
		data[3] = (byte) (year % 10);
		year /= 10;
		data[2] = (byte) (year % 10);
		year /= 10;
		data[1] = (byte) (year % 10);
		year /= 10;
		data[0] = (byte) (year % 10);
		data[4] = (byte) (c.get(Calendar.MONTH) + 1);
		data[5] = (byte) c.get(Calendar.DAY_OF_MONTH);
		data[6] = (byte) c.get(Calendar.HOUR_OF_DAY);
		data[7] = (byte) c.get(Calendar.MINUTE);
		data[8] = (byte) c.get(Calendar.SECOND);

		return new Package(pack.DeviceID, (byte) 0, pack.PackageNumber, pack.DevType, data, data.length);
	}
	Package ReceiveGPSRecord(Package pack) {
		Server.logger.log(2,"There is no GPS records processor");
		return new Package(pack.DeviceID, (byte) 5, pack.PackageNumber, pack.DevType, null, 0);
	}
	/**确保返回值非null，而且字段完整。处理过程中不限。*/
	Package ReceiveRecord(Package pack) {
		Server.logger.log(2,"There is no records processor");
		return new Package(pack.DeviceID, (byte) 5, pack.PackageNumber, pack.DevType, null, 0);
	}
	/**
	 * Needs at least 14 payload bytes. Bytes 0-3 and 4-7 are two little-endian card numbers. Bytes
	 * 8-13 are the year offset from 2000, month, day, hour, minute and second. A shorter payload
	 * is answered with status 5 without calling OnAlarm.
	 */
	Package ReceiveAlarm(Package pack) {
		byte[] data = pack.GetData();
		if (data == null || data.length < 14) {
			return new Package(pack.DeviceID, (byte) 5, pack.PackageNumber, pack.DevType, null, 0);
		}
		Calendar date = Calendar.getInstance();
		// The month is 1-based on the wire and 0-based in Calendar, hence the -1. Milliseconds are
		// cleared next so the result does not keep those of the current instant.
		date.set(2000 + data[8], data[9] - 1, data[10], data[11], data[12], data[13]);
		date.set(Calendar.MILLISECOND, 0);
		byte ret = 5;
		List<Map.Entry<String, String>> params = new LinkedList<Map.Entry<String,String>>();
		params.add(new AbstractMap.SimpleEntry<String,String>("device_id",Long.toString(pack.DeviceID)));
		
		long key = GetInt32(data, 0);
		// Card numbers are passed as lowercase hex without leading zeros. For example, bytes
		// 0x0A,0x00,0x00,0x00 give "a".
		params.add(new AbstractMap.SimpleEntry<String,String>("inspector_card_number",String.format("%x",key)));
		key = GetInt32(data, 4);
		params.add(new AbstractMap.SimpleEntry<String,String>("spot_card_number",String.format("%x",key)));
		params.add(new AbstractMap.SimpleEntry<String,String>("time_milliseconds",Long.toString(date.getTimeInMillis())));
		if(OnAlarm(params))
			ret = 0;
		return new Package(pack.DeviceID, ret, pack.PackageNumber, pack.DevType, null, 0);
	}
	/**获取系统时间*/
	protected abstract Calendar OnSyncTime();
	/**返回false时向设备回复错误码5*/
	protected abstract boolean OnAlarm(List<java.util.Map.Entry<String, String>> params);

	/**
	 * Reads two bytes little-endian as an unsigned value 0..65535; {0x34,0x12} gives 0x1234. pos+1
	 * must lie inside data.
	 */
	protected final int GetInt16(byte[] data, int pos) {
		int a = (data[pos+0] & 0xff) + ((data[pos+1] & 0xff) << 8);
		a &= 0x0000ffff;
		return a;
	}
	/**
	 * Joins two GetInt16 halves, low half first, into an unsigned 32-bit value held in a long
	 * (0..4294967295).
	 */
	protected final long GetInt32(byte[] data, int pos) {
		long a = GetInt16(data, pos + 0) & 0xffffL;
		a |= ((GetInt16(data, pos + 2) & 0xffffL) << 16);
		a &= 0xffffffffL;
		return a;
	}
	private SocketAddress mRemoteEndPoint;
	private int mDeviceID = -2;
}
