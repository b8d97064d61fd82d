package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of regex patterns.
 */
@SuppressWarnings("serial")
public class PatternList implements Serializable, Cloneable, IPatternList {

   // Note: "matchers" is transient and is rebuilt lazily after deserialization.

   static final long serialVersionUID = -4826794014954534742L;

   /**
    * Keyed by the regex source string, so adding the same regex twice keeps one entry.
    * LinkedHashMap keeps insertion order for matching and for getPatternStrings.
    */
   private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();
   /**
    * Holds one reusable Matcher per pattern, in map order. Every change to patterns must reset it
    * to null so that match rebuilds it.
    */
   private transient Matcher[] matchers;

   /**
    * The delimiter is a regex passed to String.split. By default any single comma, semicolon or
    * space separates patterns.
    */
   private String delimiter = "[,; ]";

   // An escaped pattern matches the literal string case-insensitively ((?i) flag) at the end of a
   // path, or followed by further path elements ("($|/.*)").

   private static final String ESCAPE_PREFIX = "(?i).*";
   /**
    * Example: escape("mp3") gives "(?i).*\Qmp3\E($|/.*)", which matches both "a/MP3" and
    * "x/mp3/y".
    */
   private static final String ESCAPE_SUFFIX = "($|/.*)";

   public PatternList() {
      super();
   }

   public PatternList(String patternList_) {
      super();
      setPatterns( patternList_ );
   }

   public PatternList(String patternList_, String delimiter_) {
      super();
      delimiter = delimiter_;
      setPatterns( patternList_ );
   }

   @Override
   public Object clone() {
      try {
         // Clones by serializing and deserializing, so the copy shares no state. The transient
         // matchers are rebuilt on the first match.
         return Serializer.copy( this );
      } catch ( Throwable e ) {
         // Assume that unable to clone implies serious problem.
         throw new RuntimeException( "Unable to clone PatternList.", e );
      }
   }

   @Override
   public synchronized void clear() {
      patterns.clear();
      matchers = null;
   }

   /** Expects a list of regular expressions separated by the delimiter (comma/semicolon/space by default). */
   @Override
   public synchronized void setPatterns( String patternList_ ) {
      // Adds to the existing patterns rather than replacing them. Empty pieces from repeated
      // delimiters are skipped. An invalid regex throws from Pattern.compile, and the pieces
      // before it stay added.
      String[] patterns_ = patternList_.split( delimiter );
      for ( String element : patterns_ ) {
         String pattern = element.trim();
         if ( LangUtils.hasValue( pattern ) ) {
            addPattern( pattern );
         }
      }
   }

   @Override
   public synchronized List<String> getPatternStrings() {
      return new ArrayList<String>( patterns.keySet() );
   }

   @Override
   public synchronized List<Pattern> getPatterns() {
      return new ArrayList<Pattern>( patterns.values() );
   }

   @Override
   public synchronized void addPattern( String regex ) {
      // An invalid regex throws PatternSyntaxException before anything is stored.
      addPattern( Pattern.compile( regex ) );
   }

   private synchronized void addPattern( Pattern pattern_ ) {
      patterns.put( pattern_.pattern(), pattern_ );
      matchers = null;
   }

   @Override
   public synchronized void addPatterns( IPatternList another ) {
      // The other list's compiled Pattern objects are reused, not recompiled.
      Collection<Pattern> patterns = another.getPatterns();
      for ( Pattern pattern : patterns ) {
         addPattern( pattern );
      }
   }

   @Override
   public synchronized void removePattern( String regex ) {
      patterns.remove( regex );
      matchers = null;
   }

   @Override
   public synchronized boolean contains( String pattern_ ) {
      return patterns.containsKey( pattern_ );
   }

   /**
    * Returns the number of patterns in this pattern list.
    * 
    * @return the number of patterns in this pattern list.
    */
   @Override
   public synchronized int size() {
      return patterns.size();
   }

   /**
    * Matches text against this pattern list.
    * 
    * @param text_
    * @return true if at least one of the patterns matches the text, otherwise false.
    */
   @Override
   public synchronized boolean match( String text_ ) {
      boolean matched = false;
      // Null text or an empty list never matches.
      if ( text_ != null && !patterns.isEmpty() ) {
         if ( matchers == null ) {
            loadMatchers();
         }
         for ( Matcher element : matchers ) {
            // matches() requires the whole text to match, so patterns need no anchors but must
            // cover the full string. The matchers are shared, and the synchronized method keeps
            // two threads from resetting the same one at once.
            matched = element.reset( text_ ).matches();
            if ( matched ) {
               break;
            }
         }
      }
      return matched;
   }

   /**
    * Matches a file against this pattern list.
    * 
    * @param file_
    * @return true if at least one of the patterns matches the file, otherwise false.
    */
   @Override
   public synchronized boolean match( File file_ ) {
      if ( !patterns.isEmpty() ) {
         if ( matchers == null ) {
            loadMatchers();
         }

         // A file matches when any pattern matches either its bare name or its full path.
         String path_ = FileUtility.fixSeparators( file_.getPath() );
         String name = file_.getName();

         for ( Matcher m : matchers ) {

            // note, since we use pattern.matches() we don't have to anchor our patterns
            if ( m.reset( name ).matches() || m.reset( path_ ).matches() ) {
               return true;
            }
         }
      }
      return false;
   }

   private void loadMatchers() {
      matchers = new Matcher[patterns.size()];
      int i = 0;
      for ( Pattern pattern_ : patterns.values() ) {
         // Each matcher starts on empty input and is reset with the real text on every match call.
         matchers[i] = pattern_.matcher( "" );
         i++;
      }
   }

   /**
    * Builds a delta list from this list to another list.
    * 
    * @param other
    * @return the delta list
    */
   @Override
   public synchronized DeltaList<String> buildDeltaList( IPatternList other ) {
      DeltaList<String> ud = new DeltaList<String>();
      // Additions hold every pattern of this list, not only the new ones. Removals are the
      // patterns in other that this list lacks, so merging the delta into other makes it hold this
      // list's patterns.
      ud.getAdditions().addAll( this.getPatternStrings() );
      for ( String pattern : other.getPatternStrings() ) {
         if ( !contains( pattern ) ) {
            ud.getRemovals().add( pattern );
         }
      }
      return ud;
   }

   /**
    * Merges the given delta list with this pattern list.
    */
   @Override
   public synchronized void merge( DeltaList<String> deltas ) {
      List<String> adds = deltas.getAdditions();
      List<String> removals = deltas.getRemovals();
      // Additions are applied before removals, so a pattern listed in both ends up removed.
      for ( String add : adds ) {
         addPattern( add );
      }
      for ( String rem : removals ) {
         removePattern( rem );
      }
   }

   /**
    * Converts the unescaped string to a case-insensitive java regular expression matching it literally.
    * 
    * @param unescaped_ the unescaped string.
    * @return the escaped regular expression, or the input if it has no value.
    */
   public static String escape( String unescaped_ ) {
      // Example: ".exe" becomes "(?i).*\Q.exe\E($|/.*)", so "something.EXE" and "dir/a.exe/b" both
      // match. Null or empty input is returned unchanged.
      unescaped_ = LangUtils.hasValue( unescaped_ ) ? ESCAPE_PREFIX + "\\Q" + unescaped_ + "\\E" + ESCAPE_SUFFIX
            : unescaped_;
      return unescaped_;
   }

   public static boolean isEscaped( String exclude_ ) {
      boolean isEscaped = LangUtils.hasValue( exclude_ ) && exclude_.startsWith( ESCAPE_PREFIX )
            && exclude_.endsWith( ESCAPE_SUFFIX );
      return isEscaped;
   }

   public static String unescape( String escaped_ ) {
      // Cuts the prefix plus "\Q" (6 + 2 = 8 characters) from the front. From the back it cuts the
      // suffix plus "\E" (9 characters), or only "\E" (2) when there is no suffix. Example:
      // "(?i).*\Qmp3\E" leaves "mp3". Strings of 10 characters or fewer are returned unchanged.
      if ( LangUtils.hasValue( escaped_ ) && escaped_.length() > ESCAPE_PREFIX.length() + 4 ) {
         final boolean hasSuffix = escaped_.endsWith( ESCAPE_SUFFIX );
         escaped_ = escaped_.substring( ESCAPE_PREFIX.length() + 2, escaped_.length()
               - ( hasSuffix ? ESCAPE_SUFFIX.length() + 2 : 2 ) );
      }
      return escaped_;
   }

   /**
    * Iterates through the string and removes any characters that are not valid file
    * name characters. Only removes any invalid characters for Windows.
    * 
    * @param path
    * @param os
    */
   public static String stripInvalidFilenameCharacters( String path, Os os ) {
      if ( LangUtils.hasValue( path ) ) {
         String cleanPath = path;
         // Only Windows is filtered. For any other OS the path is returned unchanged.
         if ( Os.Windows.equals( os ) ) {
            StringBuffer buf = new StringBuffer();
            char c;
            for ( int i = 0; i < path.length(); i++ ) {
               c = path.charAt( i );
               if ( FileUtility.isValidFilenameCharacter( c, os ) ) {
                  buf.append( c );
               }
            }
            cleanPath = buf.toString();
         }
         path = cleanPath;
      }
      return path;
   }

   @Override
   public String toString() {
      return "" + patterns.values();
   }

   /*
    * (non-Javadoc)
    * @see com.renrilin.utils.IPatternList#getChecksum()
    */
   @Override
   public synchronized MD5Value getChecksum() {
      // create alphabetized list of regexes and then run an MD5
      Set<String> sorted = new TreeSet<String>( patterns.keySet() );
      // The sorted order makes the checksum independent of insertion order.
      StringBuffer buffer = new StringBuffer();
      for ( String s : sorted ) {
         buffer.append( s );
      }
      return new MD5Value( MD5.generateChecksum( buffer.toString() ) );
   }

   /** Checksum and pattern-set comparison if other object is an IPatternList. */
   @Override
   public boolean equals( Object obj ) {
      // Equality rests on the checksums and the sets of regex strings, so two lists with the same
      // patterns in a different order are equal.
      return ( obj instanceof IPatternList ) ? getChecksum().equals( ( (IPatternList) obj ).getChecksum() )
            && new TreeSet<String>( getPatternStrings() )
                  .equals( new TreeSet<String>( ( (IPatternList) obj ).getPatternStrings() ) ) : super.equals( obj );
   }

   @Override
   public synchronized int hashCode() {
      return patterns.keySet().hashCode();
   }

   /**
    * Manual check of matching and escaping. It prints the results, and a failed escape round trip
    * throws inside the try and is printed.
    */
   public static void main( String[] args ) {
      IPatternList il = new PatternList();
      try {
         il.setPatterns( ".*\\.tmp,.*\\.lnk,.*Harbor.*Archive.*" );

         String name = "a.tmp";
         System.out.println( "Pattern " + name + " -> " + il.match( name ) );
         name = "a.TMP";
         System.out.println( "Pattern " + name + " -> " + il.match( name ) );
         name = "Blue Harbor/Archive/blah.txt";
         System.out.println( "Pattern " + name + " -> " + il.match( name ) );
         name = "Blue Harbor/blah/blah.txt";
         System.out.println( "Pattern " + name + " -> " + il.match( name ) );
         name = "Blue Harbor\\Archive\\blah.txt";
         System.out.println( "Pattern " + name + " -> " + il.match( name ) );
         name = "Blue Harbor/Archive";
         System.out.println( "Pattern " + name + " -> " + il.match( name ) );

         il.clear();
         il.addPattern( escape( ".exe" ) );
         name = "something.exe";
         System.out.println( "Pattern " + name + " -> " + il.match( name ) );

         testEscape( ".mp3" );
         testEscape( "mp3" );
         testEscape( "mp3/" );

         confirm( unescape( "(?i).*\\Q.hdd\\E" ), ".hdd" );
         confirm( unescape( "(?i).*\\Qmp3\\E" ), "mp3" );
         confirm( unescape( "(?i).*\\Qmp3/\\E" ), "mp3/" );
         confirm( unescape( "(?i).*\\Q.hdd\\E.*" ), ".hdd" );
         confirm( unescape( "(?i).*\\Qmp3\\E.*" ), "mp3" );
         confirm( unescape( "(?i).*\\Qmp3/\\E.*" ), "mp3/" );

      } catch ( Exception e ) {
         e.printStackTrace();
      }
   }

   private static void testEscape( String test_ ) {
      String escaped = escape( test_ );
      String unescaped = unescape( escaped );
      confirm( unescaped, test_ );
   }

   private static void confirm( String actual, String expected ) {
      if ( !actual.equals( expected ) ) {
         throw new RuntimeException( "Escape test FAILED for expected=" + expected + ",actual=" + actual );
      }
      System.out.println( "Confirmed " + actual );
   }

}
