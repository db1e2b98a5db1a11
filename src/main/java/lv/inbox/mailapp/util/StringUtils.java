/*
 * Static text helpers: reading a whole stream into a string, formatting byte counts with binary
 * units, UTF-8 URL encoding and decoding, SHA-1 hex digests and joining with a delimiter. The
 * methods share no state, and each one swallows its checked exception, returning partial or
 * unchanged input instead of throwing.
 */
package lv.inbox.mailapp.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class StringUtils
{
	public static String toString(InputStream in)
	{
		int size = 1024;
		
		char[] buffer = new char[size];
		StringBuilder out = new StringBuilder();
		// Decodes with the platform default charset; the stream is not closed here, so the caller
		// keeps ownership of it.
		Reader reader = new BufferedReader(new InputStreamReader(in));
		
		try
		{
			for (;;)
			{
				int rsz = reader.read(buffer);
				if (rsz <= 0) {
					break;
				}
				
				out.append(buffer, 0, rsz);
			}
		}
		catch (IOException e) {
			// On a read failure the text gathered so far is still returned.
			Log.e("StringUtils", "Failed to read in data", e);
		}

		return out.toString();
	}
	
	public static String bytesToHumanReadable(long bytes)
	{
	    if (bytes < 1024) return (bytes + " B");
	    // Example: 1536 bytes gives log(1536)/log(1024) ≈ 1.06, so exp is 1, the letter is K and
	    // the output is "1.5 KiB"; the decimal separator follows the default locale.
	    int exp = (int) (Math.log(bytes) / Math.log(1024));
	    return String.format("%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1) + "i");
	}
	
	public static String urlencode(String msg)
	{
		try {
			// URLEncoder writes spaces as "+" and a literal plus as "%2B", so this replacement
			// only turns spaces into "%20".
			msg = URLEncoder.encode(msg, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e) {
			//UTF-8 is always supported
		}
		
		return msg;
	}
	
	public static String urldecode(String msg)
	{
		try {
			// A "+" in the input decodes to a space.
			msg = URLDecoder.decode(msg, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			//UTF-8 is always supported
		}
		
		return msg;
	}
	
	public static String sha1Encode(String msg)
	{
		try {
			msg = hash(msg, "SHA-1");
		}
		catch (NoSuchAlgorithmException e) {
			//SHA-1 is always supported
		}
		
		return msg;
	}
	
	private static String hash(String msg, String alg) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance(alg);
		byte[] digest = md.digest(msg.getBytes());
		BigInteger bigInt = new BigInteger(1,digest);
		return bigInt.toString(16);
	}

	public static String join(List<String> strings, String delimiter)
	{
		StringBuilder builder = new StringBuilder();
		int size = strings.size();
		
		for (int i = 0; i < size; i++)
		{
			builder.append(strings.get(i));
			// The delimiter goes only between elements, so an empty list gives "" and a single
			// element gives just that element.
			if (i < (size - 1))
			{
				builder.append(delimiter);
			}
		}
		
		return builder.toString();
	}
}
