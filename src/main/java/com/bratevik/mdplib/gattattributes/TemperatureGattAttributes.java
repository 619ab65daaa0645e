/*
 * Maps a Bluetooth LE temperature service UUID to a device name, and that name to its service and
 * measurement characteristic UUIDs. It also turns on indications for the measurement
 * characteristic and decodes its values into text. A caller resolves names with the lookup
 * methods, writes the configuration descriptor through setRequiredCharacteristics, then passes
 * each received characteristic to getMeasurement. parseMeasurement pulls the temperature back out
 * of that text. The three static tables are filled once at class load and only read afterwards.
 */
package com.bratevik.mdplib.gattattributes;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.bratevik.mdplib.services.BluetoothLeService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

/**
 * This class includes a small subset of standard GATT attributes.
 */
@TargetApi(18)
public class TemperatureGattAttributes
{
	/**
	 * Keyed by service UUID; the name it yields is the key into the other two maps.
	 */
	private final static Map<String, String> devices = new HashMap<>();
	private final static Map<String, String> services = new HashMap<>();
	private final static Map<String, String> actions = new HashMap<>();

	static
	{
		devices.put("00001809-0000-1000-8000-00805f9b34fb", "Foracare Temperature");
		services.put("Foracare Temperature", "00001809-0000-1000-8000-00805f9b34fb");
		actions.put("Foracare Temperature", "00002a1c-0000-1000-8000-00805f9b34fb");
	}


	/**
	 * Mask tested by getTwosComplimentOfNegativeMantissa to choose its negative branch.
	 */
	private static final int GET_BIT24 = 0x400000;	//	bit 23
	private static final int SHIFT_LEFT_8BITS = 8;
	private static final int SHIFT_LEFT_16BITS = 16;
	private static final int HIDE_MSB_8BITS_OUT_OF_16BITS = 0xFF;
	private static final int HIDE_MSB_8BITS_OUT_OF_32BITS = 0x00FFFFFF;
	private static final int FIRST_BIT_MASK = 0x01;

	public static String getDevice(String uuid, String defaultName)
	{
		String name = devices.get(uuid);
		if (name == null)
		{
			Timber.i("TempGatt: " + uuid + " is null");
		}
		else
		{
			Timber.i("TempGatt: " + uuid + " " + name);
		}
		// An unmapped key falls back to defaultName; getService and getAction follow the same
		// pattern.
		return name == null ? defaultName : name;
	}

	public static String getService(String device, String defaultName)
	{
		String uuid = services.get(device);
		if (uuid == null)
		{
			Timber.i("TempGatt: service is null");
		}
		else
		{
			Timber.i("TempGatt: " + uuid + " " + device);
		}
		return uuid == null ? defaultName : uuid;
	}

	public static String getAction(String device, String defaultName)
	{
		String name = actions.get(device);
		if (name == null)
		{
			Timber.i("TempGatt: action is null");
		}
		else
		{
			Timber.i("TempGatt: " + name + " " + device);
		}
		return name == null ? defaultName : name;
	}

	public static boolean setRequiredCharacteristics(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic)
	{
		boolean success = false;
		//	org.bluetooth.descriptor.gatt.client_characteristic_configuration
		UUID uuidd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		BluetoothGattDescriptor desc = characteristic.getDescriptor(uuidd);
		// This only sets the local copy; the device sees it through the writeDescriptor call
		// below.
		desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

		Timber.i("....Temperature - enable indication");
		// True means the asynchronous write was started, not that the device accepted it.
		boolean status = mBluetoothGatt.writeDescriptor(desc);
		if(status)
		{
			Timber.i("....writeDescriptor: " + true);
			success = true;
		}
		else
		{
			Timber.i("....writeDescriptor: " + false);
		}

		return success;
	}

	public static String getMeasurement(BluetoothGattCharacteristic c)
	{
		final int X_FORMAT_INT = BluetoothGattCharacteristic.FORMAT_UINT8;

		BluetoothLeService.dumpDeviceData(c);
		byte[] data = c.getValue();
		StringBuilder builder = new StringBuilder(400);
		if (UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb").equals(c.getUuid()))
		{
			//	Byte 0: flags, bytes 1-3: mantissa, byte 4: exponent, bytes 5-10: timestamp
			byte flags_byte = data[0];
			byte exponential = data[4];
			short firstByte = convertNegativeByteToPositiveShort(data[1]);
			short secondByte = convertNegativeByteToPositiveShort(data[2]);
			short thirdByte = convertNegativeByteToPositiveShort(data[3]);
			// The mantissa is little-endian: bytes 6E 01 00 give 0x016E = 366.
			int mantissa = ((thirdByte << SHIFT_LEFT_16BITS) | (secondByte << SHIFT_LEFT_8BITS) | (firstByte));
			mantissa = getTwosComplimentOfNegativeMantissa(mantissa);
			// The exponent is a signed byte, so 0xFF gives 10^-1 and 366 becomes 36.6.
			double tempInFahrenheit = (mantissa * Math.pow(10, exponential));
			//	9/5xT(c)+32 = T(f)
			if ((flags_byte & FIRST_BIT_MASK) == 0)
			{
				// With flag bit 0 clear the value is converted, so 36.6 becomes 9*36.6/5+32 =
				// 97.88, printed as "97.9".
				tempInFahrenheit = (((9.0 * tempInFahrenheit) / 5) + 32);
			}
			float x_temperature = (float)tempInFahrenheit;

			boolean hasTimestamp = (flags_byte & 0x02) != 0;
			// The year is little-endian across bytes 5 and 6 (byte5 + byte6*256); without the
			// timestamp flag every field stays 0 and no timestamp line is printed.
			int x_year = hasTimestamp ? c.getIntValue(X_FORMAT_INT, 5) + (c.getIntValue(X_FORMAT_INT, 6) * 256) : 0;
			int x_month = hasTimestamp ? c.getIntValue(X_FORMAT_INT, 7) : 0;
			int x_day = hasTimestamp ? c.getIntValue(X_FORMAT_INT, 8) : 0;
			int x_hour = hasTimestamp ? c.getIntValue(X_FORMAT_INT, 9) : 0;
			int x_min = hasTimestamp ? c.getIntValue(X_FORMAT_INT, 10) : 0;

			builder.append("Flags:        ").append(flags_byte).append("\n");
			//	For Fahrenheit
			builder.append(String.format(Locale.getDefault(), "Temperature:  %.01f\n", x_temperature));
			if (hasTimestamp)
			{
				builder.append(String.format(Locale.getDefault(), "Timestamp:    %4d-%02d-%02d %02d:%02d\n", x_year, x_month, x_day, x_hour, x_min));
			}
			Timber.i(builder.toString());
		}
		else
		{
			Timber.i("Unknown device for Temperature measurment");
			// For any other characteristic, the bytes are returned as a hex dump such as "6E 01 00
			// ".
			for (byte byteChar : data)
			{
				builder.append(String.format("%02X ", byteChar));
			}

			if(data.length > 0)
			{
				Timber.i(builder.toString());
			}
			else
			{
				// Empty data gives an empty string and logs nothing.
				return "";
			}
		}
		return builder.toString();
	}

	private static short convertNegativeByteToPositiveShort(byte value)
	{
		if (value < 0)
		{
			// Masking gives the unsigned value, so -1 becomes 255.
			return (short)((value) & 0xFF);
		}
		else
		{
			return value;
		}
	}

	private static int getTwosComplimentOfNegativeMantissa(int mantissa)
	{
		if ((mantissa & GET_BIT24) != 0)
		{
			// For example, 0xFFFFFE becomes (0x000001 + 1) * -1 = -2.
			return ((((~mantissa) & HIDE_MSB_8BITS_OUT_OF_32BITS) + 1) * (-1));
		}
		else
		{
			return mantissa;
		}
	}

	public static String parseMeasurement(String string, String notFoundString)
	{
		String temperature = "";
		// The split is on the platform line separator, while getMeasurement joins its lines with
		// "\n".
		String[] lines = string.split(System.getProperty("line.separator"));
		boolean found = false;
		for(String str : lines)
		{
			if(str.contains("Temperature"))
			{
				String[] parts = str.split(":");
				// "Temperature:  97.9" gives "  97.9 F" with the leading spaces kept; only the
				// first matching line is used.
				temperature =  parts[1] + " F";
				found = true;
				break;
			}
		}

		if(!found)
		{
			Timber.i("temperature not found in data");
			temperature = notFoundString;
		}

		return temperature;
	}
}
