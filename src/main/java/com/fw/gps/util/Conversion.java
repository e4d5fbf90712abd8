/*
 * Static helpers that convert between little-endian byte arrays and 16 or 32-bit integers, cut
 * strings out of byte buffers and parse uppercase hex text into bytes.
 */
package com.fw.gps.util;

public class Conversion
{
	public static final int ByteToUnsigned(byte value)
	{
		return (value & 0xff);
	}
	public static final short ByteArrayToShort(byte[] src, int offset)
	{
		if((offset+2) <= src.length)
		{
			// Little-endian: {0x34, 0x12} gives 0x1234; an offset without two bytes left returns
			// 0, the same as a real zero.
			return (short)( ((src[offset+1]) <<8) + ((src[offset]) & 0xFF));
		}
		return 0;
	}
	public static final int ByteArrayToInt32(byte[] src, int offset)
	{
		if((offset+4) <= src.length)
		{
			// Only the top byte is left unmasked, so its sign carries into the result.
			return ((src[offset+3]) <<24) + ((src[offset+2] & 0xFF) <<16) + ((src[offset+1] & 0xFF) <<8) + (src[offset] & 0xFF);
		}
		return 0;
	}
	public static final byte[] Int32ToByteArray(int src)
	{
		byte[] buff = new byte[4];
		// The least significant byte goes first, the same order ByteArrayToInt32 reads.
		buff[0] = (byte)src;
		buff[1] = (byte)(src>>>8); 
		buff[2] = (byte)(src>>>16);
		buff[3] = (byte)(src>>>24);
		return buff;
	}
	public static byte[] ShortToByteArray(short src)
	{
		byte[] buff = new byte[2];
		buff[0] = (byte)src;
		buff[1] = (byte)(src>>>8); 
		return buff;
	}
	public static final String ByteArrayToString(byte[] src, int offset, int length)
	{
		// Returns null unless offset and length describe a non-empty range inside src; the bytes
		// decode with the platform default charset.
		if(offset<src.length && offset>=0 && ((offset+length)<=src.length) && length>0)
		{
			byte[] buff = new byte[length]; 
			System.arraycopy(src,offset,buff,0,length);
			return new String(buff);
		}
		else
		{
			return null;
		}
	}
	public static byte hexStringToByte(String hex) {  
	    int len = (hex.length() / 2);  
	    byte[] result = new byte[len];  
	    char[] achar = hex.toCharArray();  
	    for (int i = 0; i < len; i++) {  
	     int pos = i * 2;  
	     result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));  
	    }  
	    // Only the first parsed byte is returned, so input shorter than two characters throws.
	    return result[0]; 
	   }  
	 public static byte[] hexStringToBytes(String hexString) {  
	      int len = (hexString.length() / 2);  
	      byte[] result = new byte[len];  
	      char[] achar = hexString.toCharArray();  
	      for (int i = 0; i < len; i++) {  
	       int pos = i * 2;  
	       // Each pair of characters makes one byte: '1A2B' gives {0x1A, 0x2B}; an odd last
	       // character is dropped.
	       result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));  
	      }  
	      return result;  
	    }  
	    private static byte toByte(char c) {  	    
	      // Digits are looked up in an uppercase-only table, so any other character gives -1.
	      byte b = (byte) "0123456789ABCDEF".indexOf(c);  
	      return b;
	    } 

}
