/*
 * Part of the TDS stand-in (see TdsStandIn): builds the server's side of a TDS 7.1 conversation,
 * the little-endian tokens of [MS-TDS] (ENVCHANGE, LOGINACK, COLMETADATA, ROW, ERROR, DONE) and the
 * pre-login answer, and sends them as packets of the session's size.
 */
package standin.targets

import java.nio.charset.StandardCharsets
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.Timestamp
import java.sql.Types

class TdsBuffer extends ByteArrayOutputStream {

	static final int DONE_MORE = 0x01
	static final int DONE_ERROR = 0x02
	static final int DONE_COUNT = 0x10
	static final int DONE_ATTN = 0x20
	// SQL_Latin1_General_CP1_CI_AS: LCID 0x0409 with its compare flags, sort id 52
	static final byte[] COLLATION = [0x09, 0x04, 0xD0, 0x00, 0x34] as byte[]

	TdsBuffer u8(int value) {
		write(value & 0xFF)
		return this
	}

	TdsBuffer u16(int value) {
		u8(value).u8(value >> 8)
	}

	TdsBuffer u32(long value) {
		u16((int) (value & 0xFFFF)).u16((int) ((value >> 16) & 0xFFFF))
	}

	TdsBuffer bytes(byte[] value) {
		write(value, 0, value.length)
		return this
	}

	TdsBuffer ucs2(String value) {
		bytes(value.getBytes(StandardCharsets.UTF_16LE))
	}

	// B_VARCHAR: length in characters as one byte
	TdsBuffer bVarchar(String value) {
		u8(value.length()).ucs2(value)
	}

	// a token whose body is preceded by its two-byte length
	TdsBuffer token(int type, Closure body) {
		TdsBuffer inner = new TdsBuffer()
		body.call(inner)
		u8(type).u16(inner.size()).bytes(inner.toByteArray())
	}

	TdsBuffer envChange(int type, String newValue, String oldValue) {
		token(0xE3) { TdsBuffer t -> t.u8(type).bVarchar(newValue).bVarchar(oldValue) }
	}

	TdsBuffer collationChange() {
		token(0xE3) { TdsBuffer t -> t.u8(7).u8(COLLATION.length).bytes(COLLATION).u8(0) }
	}

	TdsBuffer loginAck(String progName) {
		token(0xAD) { TdsBuffer t -> t.u8(1).bytes([0x71, 0x00, 0x00, 0x01] as byte[]).bVarchar(progName).bytes([10, 0, 0, 1] as byte[]) }
	}

	TdsBuffer error(int number, int severity, String message, String serverName) {
		token(0xAA) { TdsBuffer t ->
			t.u32(number).u8(1).u8(severity).u16(message.length()).ucs2(message).bVarchar(serverName).bVarchar('').u16(1)
		}
	}

	TdsBuffer done(int status, int command, long rowCount) {
		u8(0xFD).u16(status).u16(command).u32(rowCount)
	}

	// a result set as COLMETADATA and one ROW per row; returns the number of rows sent
	long resultSet(ResultSet rs, int maxRows) {
		ResultSetMetaData meta = rs.metaData
		List<Integer> types = (1..meta.columnCount).collect { meta.getColumnType(it) }
		u8(0x81).u16(types.size())
		types.eachWithIndex { int type, int i -> column(meta, i + 1, type) }
		long count = 0
		while((maxRows == 0 || count < maxRows) && rs.next()) {
			u8(0xD1)
			types.eachWithIndex { int type, int i -> value(rs, i + 1, type) }
			count++
		}
		return count
	}

	private void column(ResultSetMetaData meta, int index, int type) {
		u16(0).u16(meta.isNullable(index) == ResultSetMetaData.columnNoNulls ? 0 : 1)
		switch(type) {
			case Types.TINYINT: case Types.SMALLINT: u8(0x26).u8(2); break
			case Types.INTEGER: u8(0x26).u8(4); break
			case Types.BIGINT: u8(0x26).u8(8); break
			case Types.BIT: case Types.BOOLEAN: u8(0x68).u8(1); break
			case Types.REAL: u8(0x6D).u8(4); break
			case Types.FLOAT: case Types.DOUBLE: u8(0x6D).u8(8); break
			case Types.DECIMAL: case Types.NUMERIC:
				int precision = decimalPrecision(meta.getPrecision(index))
				u8(0x6A).u8(decimalLength(precision)).u8(precision).u8(Math.min(Math.max(meta.getScale(index), 0), precision))
				break
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: u8(0x6F).u8(8); break
			default: u8(0xE7).u16(8000).bytes(COLLATION)
		}
		bVarchar(meta.getColumnLabel(index) ?: '')
	}

	private void value(ResultSet rs, int index, int type) {
		switch(type) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
				long number = rs.getLong(index)
				int size = type == Types.BIGINT ? 8 : (type == Types.INTEGER ? 4 : 2)
				if(rs.wasNull()) {
					u8(0)
				} else {
					u8(size)
					(0..<size).each { u8((int) (number >> (8 * it))) }
				}
				break
			case Types.BIT: case Types.BOOLEAN:
				boolean flag = rs.getBoolean(index)
				rs.wasNull() ? u8(0) : u8(1).u8(flag ? 1 : 0)
				break
			case Types.REAL:
				float real = rs.getFloat(index)
				rs.wasNull() ? u8(0) : u8(4).u32(Float.floatToIntBits(real))
				break
			case Types.FLOAT: case Types.DOUBLE:
				double dbl = rs.getDouble(index)
				long bits = Double.doubleToLongBits(dbl)
				rs.wasNull() ? u8(0) : u8(8).u32(bits & 0xFFFFFFFFL).u32(bits >>> 32)
				break
			case Types.DECIMAL: case Types.NUMERIC:
				BigDecimal decimal = rs.getBigDecimal(index)
				if(decimal == null) {
					u8(0)
				} else {
					ResultSetMetaData meta = rs.metaData
					int precision = decimalPrecision(meta.getPrecision(index))
					int scale = Math.min(Math.max(meta.getScale(index), 0), precision)
					BigInteger unscaled = decimal.setScale(scale, BigDecimal.ROUND_HALF_UP).unscaledValue()
					int length = decimalLength(precision)
					byte[] magnitude = unscaled.abs().toByteArray()
					u8(length).u8(unscaled.signum() < 0 ? 0 : 1)
					(0..<(length - 1)).each { u8(it < magnitude.length ? magnitude[magnitude.length - 1 - it] : 0) }
				}
				break
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
				Timestamp stamp = rs.getTimestamp(index)
				if(stamp == null) {
					u8(0)
				} else {
					// days since 1900-01-01 and three-hundredths of a second since midnight
					def local = stamp.toLocalDateTime()
					long days = local.toLocalDate().toEpochDay() - java.time.LocalDate.of(1900, 1, 1).toEpochDay()
					long ticks = Math.round(local.toLocalTime().toNanoOfDay() * 300d / 1000000000d)
					u8(8).u32(days).u32(ticks)
				}
				break
			default:
				String text = rs.getString(index)
				if(text == null) {
					u16(0xFFFF)
				} else {
					// an nvarchar column holds at most 4000 characters
					text = text.length() > 4000 ? text.substring(0, 4000) : text
					u16(text.length() * 2).ucs2(text)
				}
		}
	}

	private static int decimalPrecision(int precision) {
		Math.min(Math.max(precision, 1), 38)
	}

	private static int decimalLength(int precision) {
		precision <= 9 ? 5 : (precision <= 19 ? 9 : (precision <= 28 ? 13 : 17))
	}

	// the pre-login answer: server version, ENCRYPT_NOT_SUP, instance matched, no MARS
	static byte[] preLoginReply() {
		// The same answer goes to every client, whatever its pre-login asked; a real SQL Server
		// sends its own version and answers encryption according to the request and its
		// configuration.
		List<List> options = [[0x00, [10, 0, 0, 1, 0, 0]], [0x01, [0x02]], [0x02, [0x00]], [0x04, [0x00]]]
		ByteArrayOutputStream out = new ByteArrayOutputStream()
		int offset = options.size() * 5 + 1
		options.each { List option ->
			int length = (option[1] as List).size()
			out.write(option[0] as int)
			[offset >> 8, offset, length >> 8, length].each { out.write(it & 0xFF) }
			offset += length
		}
		out.write(0xFF)
		options.each { List option -> (option[1] as List).each { out.write(it as int) } }
		return out.toByteArray()
	}

	// one message as packets of at most packetSize bytes, the last marked end-of-message
	static void send(OutputStream out, int type, byte[] message, int packetSize, int spid) {
		int chunk = packetSize - 8
		int packetId = 1
		int position = 0
		while(true) {
			int length = Math.min(chunk, message.length - position)
			boolean last = position + length >= message.length
			byte[] header = [type, last ? 1 : 0, (length + 8) >> 8, length + 8, spid >> 8, spid, packetId++, 0] as byte[]
			out.write(header)
			out.write(message, position, length)
			position += length
			if(last) {
				break
			}
		}
		out.flush()
	}
}
