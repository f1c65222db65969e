/*
 * Builds and parses DNS wire-format messages held in plain byte arrays. nameLength and writeName
 * agree on how a dotted name is encoded, so a buffer sized by the first fits what the second
 * writes. parseAnswers relies on skipName to step over names while it collects readable A, AAAA
 * and CNAME records.
 */
package app.policy;

import java.net.UnknownHostException;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Reading and writing of raw DNS wire-format messages.
 */
public abstract class DnsMessage {
	public static final byte[] EMPTY_BYTES = {};
	public static final java.util.Set SAFE_DOMAINS = SetsKt.setOf(new String[]{"yandex.ru", "yandex.com", "yandex.ua", "yandex.by",
			"yandex.kz", "yandex.ee", "yandex.lt", "yandex.lv", "yandex.md", "yandex.uz", "yandex.tm",
			"yandex.tj", "yandex.az", "yandex.com.am", "yandex.eu", "yandex.fr"});
	/**
	 * Four bytes, the exact length buildResponse requires before it adds an answer.
	 */
	public static final byte[] SAFE_ADDRESS = {(byte) 213, (byte) 180, (byte) 193, 56};

	public static int nameLength(String name) {
		int length = 1;
		for (Object part : StringsKt.split(StringsKt.trimEnd(name, new char[]{'.'}), new char[]{'.'}, false, 0)) {
			String label = (String) part;
			// Empty labels are skipped.
			if (label.length() > 0) {
				length += label.length() + 1;
			}
		}
		return length;
	}

	/**
	 * Each char is cast to one byte, and the offset just past the final zero is returned; "a.bc"
	 * at offset 0 fills six bytes and returns 6, matching nameLength.
	 */
	public static int writeName(String name, int offset, byte[] buf) {
		for (Object part : StringsKt.split(StringsKt.trimEnd(name, '.'), new char[]{'.'}, false, 0)) {
			String label = (String) part;
			// Empty labels are skipped.
			if (label.length() == 0) {
				continue;
			}
			int length = label.length();
			buf[offset] = (byte) length;
			for (int i = 0; i < length; i++) {
				buf[offset + 1 + i] = (byte) label.charAt(i);
			}
			offset += length + 1;
		}
		buf[offset] = 0;
		return offset + 1;
	}

	public static byte[] buildResponse(byte[] query, DnsQuestion question, byte[] ipv4) {
		// An answer is added only for a type 1 (A) question with exactly four address bytes;
		// otherwise the reply carries just the echoed question.
		boolean withAnswer = ipv4 != null && question.type == 1 && ipv4.length == 4;
		int qLen = question.end - 12;
		byte[] out = new byte[question.end + (withAnswer ? 16 : 0)];
		out[0] = query[0];
		out[1] = query[1];
		// 0x81 0x80 set the response, recursion-desired and recursion-available bits with result
		// code zero; header bytes left unset stay zero from array creation.
		out[2] = (byte) 0x81;
		out[3] = (byte) 0x80;
		out[4] = 0x00;
		out[5] = 0x01;
		out[7] = (byte) (withAnswer ? 1 : 0);
		System.arraycopy(query, 12, out, 12, qLen);
		// Appends one A answer (name pointer to the question, class IN, TTL 300) carrying ipv4.
		if (withAnswer) {
			int answer = question.end;
			out[answer] = (byte) 0xC0;
			out[answer + 1] = 12;
			out[answer + 3] = 1;
			out[answer + 5] = 1;
			out[answer + 8] = 1;
			out[answer + 9] = 44;
			out[answer + 11] = 4;
			System.arraycopy(ipv4, 0, out, answer + 12, 4);
		}
		return out;
	}

	public static final void addShort(java.util.ArrayList<Byte> out, int value) {
		out.add((byte) (value >> 8));
		out.add((byte) value);
	}

	/**
	 * Returns the offset just past a name, or null if it runs past limit, uses a reserved label
	 * type or never reaches its end; a two-byte pointer ends the name.
	 */
	public static Integer skipName(int offset, int limit, byte[] buf) {
		while (offset < limit) {
			int len = buf[offset] & 0xFF;
			if (len == 0) {
				return offset + 1;
			}
			int top = len & 0xC0;
			if (top == 0xC0) {
				offset += 2;
				return offset <= limit ? offset : null;
			}
			if (top != 0) {
				return null;
			}
			offset += 1 + len;
			if (offset > limit) {
				return null;
			}
		}
		return null;
	}

	public static java.util.List<TypedText> parseAnswers(byte[] buf) throws UnknownHostException {
		int end = buf.length;
		if (end < 12) {
			return CollectionsKt.emptyList();
		}
		int questionCount = ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);
		int answerCount = ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
		int offset = 12;
		for (int i = 0; i < questionCount; i++) {
			Integer skipped = skipName(offset, end, buf);
			if (skipped == null) {
				return CollectionsKt.emptyList();
			}
			// The 4 bytes skipped after each question name are its type and class.
			offset = skipped + 4;
		}
		java.util.List<TypedText> answers = new java.util.ArrayList<>();
		for (int answer = 0; answer < answerCount; answer++) {
			Integer nameEnd = skipName(offset, end, buf);
			if (nameEnd == null) {
				// A broken answer ends the scan but keeps the records already collected, unlike a
				// broken question, which empties the whole result.
				break;
			}
			offset = nameEnd;
			// Record data begins here, because type, class, TTL and data length take 2 + 2 + 4 + 2
			// = 10 bytes after the name.
			int typeStart = offset + 10;
			if (typeStart > end) {
				break;
			}
			int type = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
			int rdlength = ((buf[offset + 8] & 0xFF) << 8) | (buf[offset + 9] & 0xFF);
			offset = typeStart + rdlength;
			if (offset > end) {
				break;
			}
			if (type == 1 && rdlength == 4) {
				// Joins positions 0 to 3 with dots, each rendered by ReportFormatter given buf and
				// typeStart.
				answers.add(new TypedText(type, CollectionsKt.joinToString(RangesKt.until(0, 4), ".", "", "", -1, "...", new ReportFormatter(buf, typeStart))));
			} else if (type == 28 && rdlength == 16) {
				String address = java.net.InetAddress.getByAddress(ArraysKt.copyOfRange(buf, typeStart, offset)).getHostAddress();
				answers.add(new TypedText(type, address != null ? address : ""));
			} else if (type == 5) {
				// Reads the CNAME target, following at most 20 compression pointers.
				StringBuilder name = new StringBuilder();
				int pos = typeStart;
				int jumps = 0;
				while (pos < end) {
					int labelLength = buf[pos] & 0xFF;
					if (labelLength == 0) {
						String lowered = name.toString();
						lowered = lowered.toLowerCase(java.util.Locale.ROOT);
						answers.add(new TypedText(type, lowered));
						break;
					} else if ((labelLength & 0xC0) == 0xC0) {
						if (pos + 1 >= end) {
							break;
						}
						jumps++;
						if (jumps > 20) {
							break;
						}
						// A pointer's low 6 bits and the next byte form a 14-bit offset into the
						// message, so bytes C0 0C jump to offset 12.
						pos = ((labelLength & 0x3F) << 8) | (buf[pos + 1] & 0xFF);
					} else {
						int start = pos + 1;
						if (start + labelLength > end) {
							break;
						}
						if (name.length() > 0) {
							name.append('.');
						}
						name.append(new String(buf, start, labelLength, Charsets.UTF_8));
						pos = start + labelLength;
					}
				}
			}
		}
		return answers;
	}
}
