/*
 * Keeps settings as CharBuffer key/value pairs, parsed from text such as key:value,key:value and
 * written back by toText(). Typed getters look keys up through one static reusable buffer, trim
 * the stored value in place and parse it. Buffers in the map are recycled on replacement or
 * clear().
 */
package unnamed;

import java.util.Enumeration;

public final class ConfigFile extends ObjectHashtable
{
  private char separator = ',';
  private char valueSeparator = ':';
  /**
   * One lookup key is reused by every getter of every instance, so lookups must not overlap.
   */
  private static CharBuffer sharedToken = CharBuffer.obtain();
  /**
   * Scratch slots for the tokens of one parse() call, shared by all instances.
   */
  private static CharBuffer[] tokenCache = new CharBuffer[128];

  public ConfigFile()
  {
    super(128);
  }

  public final void load(CharBuffer chars)
  {
    parse(chars, ',', ':');
  }

  public final void parse(CharBuffer chars, char separator, char valueSeparator)
  {
    this.separator = separator;
    this.valueSeparator = valueSeparator;
    // Text without a value separator leaves the map unchanged.
    if (chars.indexOf(this.valueSeparator) == -1) return;
    int i = StringUtil.splitInto(chars, this.separator, this.valueSeparator, '"', tokenCache);
    for (int j = 0; j < i; j++)
    {
      CharBuffer key = CharBuffer.obtain();
      CharBuffer value = CharBuffer.obtain();
      StringUtil.splitAtChar(tokenCache[j], this.valueSeparator, key, value);
      putEntry(key, value);
      tokenCache[j].recycle();
    }
  }

  /**
   * Buffers are recycled while the entries still exist, and only then is the map emptied.
   */
  public final void clear() {
    Enumeration e = keys();
    while (e.hasMoreElements())
    {
      CharBuffer key = (CharBuffer)e.nextElement();
      CharBuffer value = (CharBuffer)get(key);
      key.recycle();
      value.recycle();
    }
    sharedToken.clear();
    super.clear();
  }

  /**
   * Entries are joined in enumeration order, for example a:1,b:2 with the default separators.
   */
  public final CharBuffer toText()
  {
    CharBuffer chars = CharBuffer.obtain();
    boolean first = true;
    Enumeration e = keys();
    while (e.hasMoreElements())
    {
      CharBuffer key = (CharBuffer)e.nextElement();
      CharBuffer value = (CharBuffer)get(key);
      if (!first) chars.append(separator);
      chars.appendAll(key);
      chars.append(valueSeparator);
      chars.appendAll(value);
      first = false;
    }
    return chars;
  }

  public final String getString(String key)
  {
    CharBuffer value;
    if ((value = getEntry(key)) != null)
    {
      return value.toString();
    }
    return null;
  }

  public final void put(String key, String value)
  {
    putEntry(CharBuffer.valueOf(key), CharBuffer.valueOf(value));
  }

  /**
   * On a duplicate key only the new value is kept; the displaced value and the new key buffer go
   * back to the pool.
   */
  private void putEntry(CharBuffer key, CharBuffer value)
  {
    if (containsKey(key))
    {
      CharBuffer alreadyExists = (CharBuffer)get(key);
      put(key, value);
      alreadyExists.recycle();
      key.recycle();
      return;
    }
    put(key, value);
  }

  /**
   * Trimming strips spaces, tabs and double quotes from the stored value itself, not from a copy.
   */
  public final CharBuffer getEntry(String key)
  {
    sharedToken.set(key);
    CharBuffer value;
    if ((value = (CharBuffer)get(sharedToken)) != null)
    {
      trimValue(value, true);
    }
    return value;
  }

  public final boolean getBoolean(String key, boolean defaultValue)
  {
    sharedToken.set(key);
    CharBuffer value;
    // Empty text falls back to the default. Other text is trimmed of spaces, tabs and parentheses
    // and read as an integer, so " (1) " gives true.
    if (((value = (CharBuffer)get(sharedToken)) == null) || (value.equalsText("")))
    {
      return defaultValue;
    }
    if (value.equalsText("TRUE")) return true;
    if (value.equalsText("FALSE"))
    {
      return false;
    }
    trimValue(value, false);
    if (value.parseInt() != 0) return true;
    return false;
  }

  public final int getInt(String key)
  {
    return getInt(key, 0);
  }

  public final int getInt(String key, int defaultValue)
  {
    sharedToken.set(key);
    CharBuffer value;
    if ((value = (CharBuffer)get(sharedToken)) == null) return defaultValue;
    trimValue(value, false);
    return value.parseInt();
  }

  public final float getFloat(String key, float defaultValue)
  {
    sharedToken.set(key);
    CharBuffer value;
    if ((value = (CharBuffer)get(sharedToken)) == null)
    {
      return defaultValue;
    }
    trimValue(value, false);
    // Float.parseFloat throws NumberFormatException for text that is not a number.
    return Float.parseFloat(value.toString());
  }

  public final int getHex(String key, int defaultValue) {
    sharedToken.set(key);
    CharBuffer value;
    if ((value = (CharBuffer)get(sharedToken)) == null) return defaultValue;
    trimValue(value, false);
    return value.parseHex();
  }

  private static void trimValue(CharBuffer value, boolean stripQuotes)
  {
    value.trim(stripQuotes ? " \t\"" : " \t()");
  }
}
