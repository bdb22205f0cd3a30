package com.jaltatec.sportsapk.util;

import com.jaltatec.library.ble.BleService;

/**
 * 协议：应用层与硬件交互协议<br>
 * 控制数据收发<br>
 * 1):数据收发为小字节序<br>
 * 2):构造byte[]数据<br>
 * 3):对收到的byte[]数据进行解析
 * 
 */
public class ByteUtil {

	/**
	 * 获取无符号8位数byte值
	 * 
	 * @param b
	 * @return
	 */
	public static int getInt(byte b) {
		// Masking with 0xff turns a signed byte into 0..255, so (byte)0xF0 gives 240, not -16.
		return b & 0xff;
	}

	/**
	 * 获取无符号16位数byte值，大字节序
	 * 
	 * @param b1
	 * @param b2
	 * @return
	 */
	public static int getInt(byte b1, byte b2) {
		// Big-endian: b1 is the high byte, so (0x12, 0x34) gives 0x1234 = 4660.
		return (b1 & 0xff) << 8
				| (b2 & 0xff);
	}

	/**
	 * 获取无符号16位数byte值，小字节序
	 * 
	 * @param b1
	 * @param b2
	 * @return
	 */
	public static int getIntLessEndian(byte b1, byte b2) {
		// Little-endian: b1 is the low byte, so (0x34, 0x12) also gives 0x1234.
		return (b2 & 0xff) << 8
				| (b1 & 0xff);
	}

	/**
	 * 获取32位byte值，大字节序
	 * 
	 * @param b1
	 * @param b2
	 * @return
	 */
	public static int getInt(byte b1, byte b2, byte b3, byte b4) {
		// The result is a signed int, so it comes out negative when b1 has its top bit set.
		return (b1 & 0xff) << 24
				| (b2 & 0xff) << 16
				| (b3 & 0xff) << 8
				| (b4 & 0xff);
	}

	/**
	 * 获取32位byte值，小字节序
	 * 
	 * @param b1
	 * @param b2
	 * @return
	 */
	public static int getIntLessEndian(byte b1, byte b2, byte b3, byte b4) {
		return (b4 & 0xff) << 24
				| (b3 & 0xff) << 16
				| (b2 & 0xff) << 8
				| (b1 & 0xff);
	}

	/**
	 * 生成UINT32数据byte[]，小字节序
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] getUINT32Bytes(int data) {
        byte[] ret = new byte[4];
        // Low byte first, so 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        ret[0] = (byte) (data & 0x000000ff);
        ret[1] = (byte) (data >> 8 & 0x000000ff);
        ret[2] = (byte) (data >> 16 & 0x000000ff);
        ret[3] = (byte) (data >> 24 & 0x000000ff);
        return ret;
    }
	
	/**
	 * 生成UINT16数据byte[]，小字节序
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] getUINT16Bytes(int data) {
        byte[] ret = new byte[2];
        // Only the low 16 bits are kept, so 70000 wraps to 70000 - 65536 = 4464.
        ret[0] = (byte) (data & 0x000000ff);
        ret[1] = (byte) (data >> 8 & 0x000000ff);
        return ret;
    }
	
	/**
	 * 控制服务-设置参数-生成命令数据data[1]
	 * @param showUnit
	 * @return
	 */
	public static final byte getUnitByte(int showUnit) {
    	return (byte)showUnit;
    }
    
	/**
	 * 控制服务-设置参数-生成命令数据data[1]
	 * @param showUnit
	 * @param saveUnit
	 * @return
	 */
    public static final byte getUnitByte(int showUnit, int saveUnit) {
    	// Bit 0 holds showUnit and bit 1 holds saveUnit. Each must be 0 or 1, because larger
    	// values spill into the other bits.
    	return (byte)((saveUnit << 1) | showUnit);
    }
    
    /**
     * 控制服务-计步数据-解析命令数据data[1]
     * @param unitOfDevice
     * @return
     */
    public static final int getShowUnitInt(int unitOfDevice) {
    	return (unitOfDevice & 0x01);
    }
    
    /**
     * 控制服务-计步数据-解析命令数据data[1]
     * @param unitOfDevice
     * @return
     */
    public static final int getSaveUnitInt(int unitOfDevice) {
    	return (unitOfDevice & 0x02) >> 1;
    }
    
    /**
     * 控制服务-计步数据-解析命令数据data[20]，运动状态(开始、结束)
     * @param state
     * @return
     */
    public static final int getPedometerState(byte state) {
    	return getInt(state) & 0x01;
    }
    
    /**
     * 控制服务-计步数据-解析命令数据data[20]，休眠状态
     * @param state
     * @return
     */
    public static final int getSleepState(byte state) {
    	// Returns 0 or 0x10 (16), not 0 or 1, so callers must test for non-zero.
    	return getInt(state) & 0x10;
    }
    
    /**
     * 获取运动状态
     * @param state
     * @return
     */
    public static final byte getPedometerStateByte(int state) {
    	if (1 == state) {
    		return (byte)0x01;
    	} else {
    		return (byte)0x00;
    	}
    }
    
    /**
     * 组建控制服务，设置功能命令数据
     * 
     * @param showUnit
     *            显示单位
     * @param height
     *            (unit:cm)
     * @param weight
     *            (unit:kg)
     * @param stride
     *            (unit:cm)
     * @param targetType
     *            {@link com.jaltatec.sportsapk.util.Constants#TARGET_CALORIES}
     *            {@link com.jaltatec.sportsapk.util.Constants#TARGET__DISTANCE}
     *            {@link com.jaltatec.sportsapk.util.Constants#TARGET_PACE}
     *            {@link com.jaltatec.sportsapk.util.Constants#TARGET_MINUTE}
     * @param targetValue
     *            (unit:Depend on the value of "targetType"，konz/M/Steps or
     *            minute)
     * @return
     */
    public static byte[] buildParameterData(int showUnit,
			double height, double weight, double stride, int targetType,
			int targetValue) {
		byte data[];
		// PD198N gets a 20-byte frame with a 32-bit target and every other name gets 9 bytes with
		// a 16-bit target. The check below must pick the same branch, because bytes 9 and 10 exist
		// only in the 20-byte frame.
		if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			data = new byte[20];
		} else {
			data = new byte[9];
		}

		data[0] = getUnitByte(showUnit);
		// Height in cm goes into one byte. Values above 255 wrap, and 180 reads back as -76 if the
		// byte is taken as signed.
		data[1] = (byte) height;
		byte temp[] = ByteUtil.getUINT16Bytes((int) (weight * Constants.PARAMETER_WEIGHT_SCALE));
		data[2] = temp[0];
		data[3] = temp[1];
		
		// Stride is sent in tenths of a cm: 50 gives 500 = 0x01F4, which is sent as {0xF4, 0x01}.
		temp = ByteUtil.getUINT16Bytes((int) (stride * Constants.PARAMETER_STRIDE_SCALE));
		data[4] = temp[0];
		data[5] = temp[1];

		data[6] = (byte) targetType;

		if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			temp = ByteUtil.getUINT32Bytes(targetValue);
			data[7] = temp[0];
			data[8] = temp[1];
			data[9] = temp[2];
			data[10] = temp[3];
			
			// New Java arrays are already zero, so this loop only makes the padding in bytes
			// 11..19 explicit.
			for (int i = 11; i < data.length; i++) {
				data[i] = (byte) 0;
			}
		} else {
			// The target is sent as 16 bits, so values above 65535 wrap.
			temp = ByteUtil.getUINT16Bytes(targetValue);
			data[7] = temp[0];
			data[8] = temp[1];
		}

		return data;
	}
}
