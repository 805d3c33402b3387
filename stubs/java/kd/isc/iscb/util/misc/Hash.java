// Stand-in for the integration base (kd.isc.iscb): murmur3 hash of a value's text, from Guava.
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

public class Hash {
	public static String mur32(Object value) {
		return Hashing.murmur3_32_fixed().hashString(String.valueOf(value), StandardCharsets.UTF_8).toString();
	}
}
