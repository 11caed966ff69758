/*
 * Frames device messages in both directions. The byte-array constructor decodes and checks a
 * received frame. It sets DECODE only when the start flag, checksum and end flag all match. The
 * field constructor encodes a reply and marks it ENCODED. A frame starts and ends with 0x7f.
 * Inside it, 0x7f and 0x7e are escaped as 7e 5e and 7e 5d. The big-endian fields follow in order:
 * device id, fid, length, package number, device type, payload and checksum. The checksum is the
 * unsigned sum of the unescaped header and payload bytes. GetData answers only for decoded frames
 * and ToBytesArray only for encoded ones; both return null otherwise.
 */
package SyroNix;

class Package {
	/**
	 * Copies only the bytes written so far (pointer), because the buffer is sized for worst-case
	 * escaping.
	 */
	public byte[] ToBytesArray() {
		byte[] ret = null;
		if (BufferStatus == BUFFERSTATUS.ENCODED) {
			ret = new byte[pointer];
			if (ret != null)
				System.arraycopy(PackageBuffer, 0, ret, 0, pointer);
		}
		return ret;
	}

	/**
	 * Re-reads the payload from DataStartPos through GetByte so escapes are undone. This moves
	 * pointer and also adds to mChecksum.
	 */
	public byte[] GetData() {
		if (BufferStatus == BUFFERSTATUS.DECODE) {
			byte[] ex = new byte[DataLength];
			pointer = DataStartPos;
			GetBytes(ex, DataLength);
			return ex;
		} else
			return null;
	}
	public enum BUFFERSTATUS {
		INVALID, ENCODED, DECODE;
	}
	public int DeviceID;
	public int DevType;
	public byte fid;
	public short DataLength;
	public int PackageNumber;
	public BUFFERSTATUS BufferStatus = BUFFERSTATUS.INVALID;

	public Package(byte[] data, int length) {
		PackageBuffer = data;
		ReWind();
		if (GetByte() == 0x7f) {

			DeviceID = GetUInt32();
			fid = GetByte();
			// The length field is 8 more than the payload length; a field of 0x000A means 2
			// payload bytes.
			DataLength = (short) (GetUInt16() - 8);
			PackageNumber = GetUInt32();
			DevType = GetUInt32();
			if (DataLength <= data.length - 21) {
				DataStartPos = pointer;
				GetBytes(null, DataLength);
				// The left side is evaluated before GetUInt32 runs. The sum compared is therefore
				// the one over header and payload only, although GetUInt32 then adds the checksum
				// bytes to it as well.
				if ((int) (mChecksum & 0xffffffffL)  == GetUInt32()) {
					if (GetByte() == 0x7f) {
						BufferStatus = BUFFERSTATUS.DECODE;
					}
				}
			}

		}
	}

	/**
	 * The 40-byte base is exactly 19 escapable fixed bytes doubled plus two flags, and each
	 * payload byte adds two. length must equal dat.length, because the length field uses length
	 * while AppendBytes writes all of dat.
	 */
	public Package(int deviceID, byte fid, int packNumber, int devtype,
			byte[] dat, int length) {
		int size = 0x28; // 8/4*20;
		if (dat != null)
			size += length * 2;
		PackageBuffer = new byte[size];
		if (PackageBuffer != null) {
			AppendStartFlag();
			AppendUInt32(deviceID);
			DeviceID = deviceID;
			AppendByte(fid);
			this.fid = fid;
			AppendUInt16((short) (length + 8));
			DataLength = (short) length;
			AppendUInt32(packNumber);
			PackageNumber = packNumber;
			AppendUInt32(devtype);
			DevType = devtype;
			AppendBytes(dat);
			mChecksum = mChecksum & 0xffffffffL;
			AppendUInt32((int)mChecksum);
			AppendEndFlag();
			BufferStatus = BUFFERSTATUS.ENCODED;
		}
	}
	private byte[] PackageBuffer = null;
	private int pointer = 0;
	private long mChecksum = 0;
	private int DataStartPos;

	private void ReWind() {
		pointer = 0;
	}

	/**
	 * Reads one logical byte. A raw 0x7f is a flag, returned as it is and not summed. The pairs 7e
	 * 5e and 7e 5d decode to 0x7f and 0x7e and consume two bytes. Each other byte is read as it
	 * is, and every decoded byte is added to mChecksum unsigned.
	 */
	private byte GetByte() {
		byte ret = 0;
		if (PackageBuffer[pointer] == 0x7f) {
			ret = PackageBuffer[pointer++];
		} else {
			if (PackageBuffer[pointer] == 0x7e) {
				if (PackageBuffer[pointer + 1] == 0x5e) {
					ret = 0x7f;
				} else if (PackageBuffer[pointer + 1] == 0x5d) {
					ret = 0x7e;
				}
				pointer += 2;
			} else
				ret = PackageBuffer[pointer++];
			mChecksum += (ret & 0xff);
		}

		return ret;
	}

	private void AppendStartFlag() {
		mChecksum = 0;
		pointer = 0;
		PackageBuffer[pointer++] = 0x7f;
	}

	private void AppendEndFlag() {
		PackageBuffer[pointer++] = 0x7f;
	}

	/**
	 * Sums the unescaped value before escaping, which matches what GetByte sums on the receiving
	 * side.
	 */
	private void AppendByte(byte dat) {
		int b = dat &0xff;
		mChecksum += b;
		if (b == 0x7f) {
			PackageBuffer[pointer++] = 0x7e;
			PackageBuffer[pointer++] = 0x5e;
		} else if (b== 0x7e) {
			PackageBuffer[pointer++] = 0x7e;
			PackageBuffer[pointer++] = 0x5d;
		} else
			PackageBuffer[pointer++] = (byte)(b&0xff);
	}

	/**
	 * Big-endian: the first byte read becomes the high byte.
	 */
	private short GetUInt16() {
		int l = 0x0000ff00 & (GetByte() << 8);
		l |= (GetByte() & 0x000000ff);
		return (short) l;
	}

	private int GetUInt32() {
		long l = ((long)GetUInt16() << 16) & 0xffff0000L ;
		l |= (GetUInt16() & 0x0000ffffL);
		return (int)(l & 0xffffffffL);
	}

	private void GetBytes(byte[] dst, int wantLen) {
		if (dst == null) {
			for (int x = 0; x < wantLen; x++) {
				GetByte();
			}
		} else {
			for (int x = 0; x < wantLen; x++) {
				dst[x] = GetByte();
			}
		}
	}

	private void AppendUInt16(short dat) {
		byte h = (byte) ((dat >> 8) & 0xff);
		byte l = (byte) (dat & 0xff);
		AppendByte(h);
		AppendByte(l);
	}

	private void AppendUInt32(int dat) {
		short h = (short) ((dat >> 16) & 0xffff);
		short l = (short) (dat & 0xffff);
		AppendUInt16(h);
		AppendUInt16(l);
	}

	private void AppendBytes(byte[] dat) {
		if (dat != null) {
			for (int x = 0; x < dat.length; x++) {
				AppendByte(dat[x]);
			}
		}
	}
}
