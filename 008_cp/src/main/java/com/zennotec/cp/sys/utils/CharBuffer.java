/*
 * A growable char array that builds text one char or chunk at a time; comparisons, prefix and
 * suffix checks look only at the first strpos chars. getString turns the content into a String
 * and, for short text when asked, reuses interned strings from a static hash cache. hashCode
 * follows the String formula, which lets a cached String be matched against a buffer.
 */
package com.zennotec.cp.sys.utils;

import com.zalnoren.util.hash.HashIntObjNS;

public class CharBuffer {
	static final boolean enableStringCache = true;
	static final int MAX_COUNT = 200;
	
	/**
	 * Backing array; only indices below strpos hold content, and the rest is spare capacity.
	 */
	private char []str;
	private int strpos = 0;

	/**
	 * Starts with 128 spare chars; the copying constructors allocate exactly the input length, so
	 * their first append grows the array.
	 */
	public CharBuffer() {
		str = new char[128];
		strpos=0;
	}

	public CharBuffer(char []c) {
		str = new char[c.length];
		System.arraycopy(c, 0, str, 0, c.length);
		strpos = c.length;
	}
	
	public CharBuffer(String s) {
		str = new char[s.length()];
		s.getChars(0,s.length(),str, 0);
		strpos = s.length();
	}
	
	/* Dodaje na kraj stringu karakter*/
	public void addString(int c) {
		if (strpos == str.length)
			expandCapacity(128);
		str[strpos++]=(char)c;
	}

	public void addString(char c) {
		if (strpos == str.length)
			expandCapacity(128);
		str[strpos++]=c;
	}
	
	/**
	 * Adds newLength chars to the current capacity rather than growing the array to newLength.
	 */
	private void expandCapacity(int newLength) {
		char []newstr = new char[str.length+newLength];
		System.arraycopy(str, 0, newstr, 0, str.length);
		str = newstr; 
	}

	/* Dodaje na kraj stringu drugi string*/
	public void addString(char[] chararray) {
		int sSize = chararray.length;
		// Growing by at least sSize always leaves enough room, since strpos never exceeds the old
		// length.
		if (strpos + sSize > str.length)
			expandCapacity(max(sSize, 128));

		for (int i=0;i<sSize;i++)
			str[strpos++]=chararray[i];
			
	}

	public void addString(char []chararray, int length) {
		if (strpos + length > str.length)
			expandCapacity(max(length, 128));

		for (int i=0;i<length;i++)
			str[strpos++]=chararray[i];
			
	}

	public void addString(CharBuffer s) {
		// Passes the source's length so that only its filled chars are copied, not its spare
		// capacity.
		addString(s.str, s.length());
	}

	/* Dodaje na kraj stringu drugi string*/
	public void addString(String s) {
		int sSize = s.length();
		for (int i=0;i<sSize;i++)
			addString(s.charAt(i));
			
	}
	
	/**
	 * The cache is static, so an entry made by any instance serves all instances until clearCache
	 * empties it.
	 */
	static HashIntObjNS oldStrings = new HashIntObjNS(200, 1.0);
	static int count=0;

	static void clearCache() {
		oldStrings.removeAll();
	}
	
	/* Vrati string sa informacijama u objektu */
	public String getString(boolean canIntern) {
		// Only strings shorter than 11 chars are cached, keyed by hash; a cached string is
		// returned only when its text matches the buffer.
		if (enableStringCache && canIntern && strpos<11) {
			int h=hashCode();

			String olds = (String)oldStrings.get(h);
			
			if (olds!=null && equals(olds, false))
				return olds;
			
			// intern makes equal short texts share one String instance even after a cache miss.
			String s = new String(str,0,strpos).intern();

			oldStrings.put(h, s);
			
			count++;
			return s;
		}
		
		return new String(str,0,strpos);
	}

	/**
	 * Uses the same formula as String.hashCode, so a buffer and a String with the same chars hash
	 * alike; for example, "ab" gives 31*97+98 = 3105.
	 */
	public int hashCode() {
		int	h	= 0;
		
		for (int i=0;i<strpos;i++)
		    h = 31*h + str[i];

		return h;
	}

	public boolean equals(Object obj) {
		if (this==obj)
			return true;
		
		if (obj instanceof CharBuffer) {
			CharBuffer target = (CharBuffer)obj;
			int remaining = strpos;
			// Only the filled part counts, so buffers with different capacity but equal text are
			// equal; a String argument is never equal here.
			if (remaining==target.strpos) {
				for (int i=0;remaining-- != 0;i++)
					if (str[i]!=target.str[i])
						return false;
				
				return true;
			}
			return false;
		}
		else
			return false;
	}
	
	public boolean equals(String target, boolean ignoreCase) {
		int remaining = strpos;
		if (remaining==target.length()) {
			for (int i=0;remaining-- != 0; i++) {
				int ch	 = target.charAt(i);
				int targetCh = str[i];
				// Case folding covers only ASCII a to z; other letters must match exactly.
				if (ignoreCase) {
					if (ch>='a' && ch<='z')
						ch	=  'A'+ch-'a';
					if (targetCh>='a' && targetCh<='z')
						targetCh = 'A'+targetCh-'a';
				}
				if (targetCh!=ch)
					return false;
			}
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Compares the chars from offset to the end against the target; for example, "/div" with
	 * offset 1 matches "div". An offset beyond the length makes the sizes differ, which gives
	 * false.
	 */
	public boolean equalsAfterChar(int offset, Object obj) {
		if (this==obj)
			return true;

		if (obj instanceof CharBuffer) {
			CharBuffer target = (CharBuffer)obj;
			int remaining = strpos;
			if (remaining-offset==target.strpos) {
				for (int i=0;remaining-- != offset;i++)
					if (str[i+offset]!=target.str[i])
						return false;
				
				return true;
			}
			return false;
		}
		else
			return false;
	}

	public boolean equalsAfterChar(int offset, String obj) {
		int remaining = strpos;
		if (remaining-offset==obj.length()) {
			for (int i=0;remaining-- != offset;i++)
				if (str[i+offset]!=obj.charAt(i))
					return false;
			
			return true;
		}
		return false;
	}

	/**
	 * True when the target is a prefix; an empty target buffer always matches, and a String
	 * argument never does.
	 */
	public boolean startsWith(Object obj) {
		if (obj instanceof CharBuffer) {
			CharBuffer target = (CharBuffer)obj;
			int remaining = target.strpos;
			if (strpos>=target.strpos) {
				for (int i=0;remaining-- != 0;i++)
					if (str[i]!=target.str[i])
						return false;
				return true;
			}
			else 
				return false;
		}
		else
			return false;
	}

	public boolean endsWith(Object obj) {
		if (obj instanceof CharBuffer) {
			CharBuffer target = (CharBuffer)obj;
			int remaining = target.strpos;
			if (strpos>=target.strpos) {
				for (int i=0;remaining-- != 0;i++)
					if (str[strpos-i-1]!=target.str[target.strpos-i-1])
						return false;
				return true;
			}
			else 
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Drops the first pos chars in place; for "hello" with pos 2, the buffer becomes "llo". pos
	 * must lie between 0 and strpos, or arraycopy throws.
	 */
	public void subString(int pos) {
		int size = strpos-pos;
		System.arraycopy(str,pos,str,0,size);
		strpos = size;
	}
	
	/* vraca char[] sa informacijama u objektu */
	public char []getChars() {
		char []newStr = new char[strpos];
		System.arraycopy(str, 0, newStr, 0, strpos);		
		return newStr;
	}
	
	/* Resetuje objekat za naredne unose */
	public void resetStrBuffer() {
		// Keeps the array, so its grown capacity is reused by later appends.
		strpos=0;
	}

	/* vraca duzinu string-a u objektu */
	public int length() {
		return strpos;
	}
	
	int strIndexOf(char target) {
		for (int i=0;i<strpos;i++)
			if (str[i]==target)
				return i;
		
		return -1;
	}
		
	public boolean isEndTag() {
		return strpos > 0 && str[0]=='/';
	}

	public boolean isFirstChar(char c)  {
		return strpos > 0 && str[0]==c;
	}

	public boolean isEmpty() {
		return strpos == 0;
	}

	public boolean isSpaces() {
		for (int i=0;i<strpos;i++)
			if (str[i]!=' ')
				return false;
		
		return true;
	}
	
	/* skida zadati broj karaktera sa kraja stringa */
	public void removeLastChars(int i) {
		// Removing more chars than are held leaves an empty buffer rather than a negative length.
		strpos-=i;
		if (strpos<0)
			strpos=0;
	}

	/* Vraca karakter sa zadate pozicije u str nizu */
	public char charAt(int i) {
		// Positions out of range return '*' instead of throwing.
		if (i<strpos && i>=0)
			return str[i];
		else
			return '*';
	}
	
	public String toString() {
		// Passes false, so printing never touches the string cache.
		return getString(false);
	}
	
	public static int max(int a, int b) {
		if (a>b)
			return a;
		else
			return b;
	}
	
}
