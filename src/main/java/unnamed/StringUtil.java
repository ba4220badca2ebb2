package unnamed;

/**
 * String manipulation utilities.
 * Provides splitting, normalization, ASCII checking, character removal, and related helpers.
 */
public final class StringUtil {

    private static ObjectList _strings = new ObjectList( 64, "StringUtil._strings" );

    /**
     * Splits a string on the separator.
     * Trims whitespace from each resulting token.
     */

    public static String[] split( String string, char separator ) {
        CharBuffer buffer = CharBuffer.ofString( string );
        // splitToArray hands back buffers owned by the caller, so each one is converted and
        // released in the loop below.
        CharBuffer[] parts = splitToArray( buffer, separator );
        String[] result = new String[parts.length];
        for ( int i = 0, n = result.length; i < n; i++ ) {
            result[i] = parts[i].toString();
            parts[i].release();
        }

        buffer.release();
        return( result );
    }

    /**
     * Splits into a pre-allocated array and returns the number of parts.
     * The array is only filled when it is large enough to hold all parts.
     */

    public static int splitInto( CharBuffer string, char separator, char quote, char quote2, CharBuffer[] result ) {
        // Results go into the shared static list, so this method and splitToArray are not
        // reentrant and must not run on two threads at once.
        splitImpl( string, separator, quote, quote2 );
        // An empty input yields no parts, so the whole (empty) string is copied into slot 0 and 1
        // is returned; result must have at least one slot.
        if ( _strings.size == 0 ) {
            result[0] = CharBuffer.copyOf( string );
            return( 1 );
        }

        // When the array is too small nothing is written, but the real count is still returned so
        // the caller can detect the shortfall by comparing it with result.length.
        if ( result.length >= _strings.size ) {
            _strings.toArray( result );
        }

        return( _strings.size );
    }

    /**
     * Splits the buffer on the separator and returns the trimmed parts.
     */

    public static CharBuffer[] splitToArray( CharBuffer string, char separator ) {
        // A quote of '\0' disables both quote handling and the merging of unquoted tokens, so
        // every separator splits.
        splitImpl( string, separator, '\0', '\0' );
        if ( _strings.size == 0 ) {
            return( new CharBuffer[] { CharBuffer.copyOf( string ) } );
        }

        // The returned array is a fresh copy, but the buffers inside it are the same objects as in
        // the shared list until the next split clears that list.
        return( (CharBuffer[]) _strings.toArray( new CharBuffer[_strings.size] ) );
    }

    /**
     * Fills _strings with the split parts. Empty parts between adjacent separators are dropped,
     * and when quote is set a part without it is joined back onto the previous part. For example
     * "a'x;b;c'y" with quote '\'' gives "a'x" and "c'y" becomes... the middle "b" has no quote and
     * is appended to "a'x" as "a'x;b".
     */
    private static void splitImpl( CharBuffer string, char separator, char quote, char quote2 ) {
        _strings.clear();
        if ( string.length() == 0 ) {
            return;
        }

        // With no separator present, the result is one copy of the input.
        if ( string.indexOf( separator ) == -1 ) {
            CharBuffer buffer = CharBuffer.copyOf( string );
            _strings.add( buffer );
        } else {
            int start = 0;
            boolean inQuote = false;
            int length = string.length();
            for ( int i = 0; i < length; i++ ) {
                char c = string.charAt( i );
                // quote2 toggles a quoted region in which separators are ignored; an unbalanced
                // quote2 leaves the rest of the string as one part.
                if ( quote2 != '\0' && c == quote2 ) {
                    inQuote = !inQuote;
                }

                if ( c == separator && !inQuote ) {
                    // Adjacent separators give a zero-length span, which is skipped instead of
                    // stored as an empty part.
                    if (i-start != 0) {
                        CharBuffer buffer = string.substring(start, i - start);

                        // If the quote char is not in the string, do not insert it.
                        if ( quote == '\0' || buffer.indexOf( quote ) != -1 ) {
                            _strings.add(buffer);
                        }
                        else if ( _strings.size != 0 )
                        {
                            // Append this string to the last inserted item.
                            CharBuffer last = (CharBuffer) _strings.get( _strings.size - 1 );
                            last.append( separator );
                            last.append( buffer );
                        }
                    }

                    start = i + 1;
                }
            }

            // The trailing part is stored like a part in the loop, also with nothing stored before
            // it, so ";;abc" gives "abc" and ",a:1" with the quote ':' gives "a:1". A part without
            // the quote and nothing to join it to is dropped, and when nothing is stored the whole
            // string stands as one part instead.
            CharBuffer last = string.substring( start, length - start );
            if (last != null) {

                // If the quote char is not in the string, append it to
                // the currently last inserted string.
                if ( quote == '\0' || last.indexOf( quote ) != -1 ) {
                    _strings.add( last );
                }
                else if ( _strings.size != 0 ) {
                    CharBuffer currentLast = (CharBuffer) _strings.get( _strings.size - 1 );
                    currentLast.append( separator );
                    currentLast.append( last );
                }
            }
        }

        // Trimming is done last so that merged parts keep the separator and inner spacing exactly
        // as found.
        for ( int i=0; i<_strings.size; i++ ) {
            CharBuffer buffer = (CharBuffer) _strings.get( i );
            if (buffer != null) {
                buffer.trim();
            }
        }
    }

    /**
     * Splits the string at the first occurrence of the given char. If the char is not
     * present or is the first char, 'head' is set to the string and 'tail' is set to "".
     * Whitespace is trimmed from the resulting parts.
     */

    public static void splitAtChar( CharBuffer string, char sep, CharBuffer head, CharBuffer tail ) {
        int index = string.indexOf( sep );
        // An index of 0 is treated like a missing separator, so a leading separator stays in head
        // rather than producing an empty head.
        if ( index <= 0 ) {
            head.set( string );
            tail.set( "" );
        } else {
            head.set( string, 0, index );
            tail.set( string, index + 1, string.length() - (index + 1) );
        }

        head.trim();
        tail.trim();
    }

    /**
     * Normalizes a path by appending the given path to the base string, replacing backslashes with forward slashes, and replacing double slashes with single ones.
     */

    public static String normalizePath( String string, String path ) {
        // Only a null path gives null; string is used as the base as given.
        if ( path == null ) {
            return( null );
        }

        CharBuffer buffer = CharBuffer.ofString( string );
        buffer.append( path );
        buffer.replace( '\\', '/' );
        // Squeeze runs before the "//" replacement, so doubled slashes left after squeezing are
        // still collapsed; a single pass turns "///" into "//", not "/".
        buffer.squeeze();
        buffer.replace( "//", "/" );
        path = buffer.toString();
        buffer.release();
        return( path );
    }

    /**
     * Returns true if no character in the buffer is above 127.
     */

    public static boolean isAscii( CharBuffer buffer ) {
        int length = buffer.length();
        // Reads the backing array directly from offset, so only the length chars starting there
        // are checked.
        char[] array = (char[]) buffer.array();
        int offset = buffer.offset();
        for ( int i = 0; i < length; i++ ) {
            char ch = array[offset++];

            // The whole char is checked, so a char like 0x0141 fails although neither byte exceeds
            // 127.
            if ( ch > 127 ) {
                return( false );
            }
        }

        return( true );
    }

    /**
     * Removes all occurrences of the given characters from the string.
     */

    public static String removeChars( String string, String chars ) {
        CharBuffer buffer = CharBuffer.ofString( string );
        buffer.remove( chars );
        string = buffer.toString();
        buffer.release();
        return( string );
    }

    /**
     * Returns the filename portion of a path (everything after the last forward slash).
     * Returns the full string if no slash is found.
     */

    public static String getFileName( String string ) {
        // Only '/' is treated as a separator; a path with backslashes comes back unchanged.
        int index = string.lastIndexOf( '/' );
        if ( index == -1 ) {
            return( string );
        }

        return( string.substring( index + 1 ) );
    }

}
