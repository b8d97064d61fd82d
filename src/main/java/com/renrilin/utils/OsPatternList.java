package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.twmacinta.util.MD5;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A pattern list with overrides for OS-independent pattern list plus OS-specific pattern lists.
 * The defaults are OS-independent.
 */
public class OsPatternList extends PatternList
{
    private static final long serialVersionUID = -8640131244309209917L;
    /**
     * Cached list for the running OS. It is resolved lazily on the first match and reset by clear.
     */
    private PatternList myOsPatternList;
    private final Map<Os, PatternList> osPatternLists = new LinkedHashMap<Os, PatternList>();

    /** Creates an empty OsPatternList */
    public OsPatternList()
    {
        super();
    }

    /** Creates an OsPatternList with the OS-independent patterns */
    public OsPatternList( String patternList )
    {
        super( patternList );
    }

    /** Creates an OSPatternList with the OS-independent patterns */
    public OsPatternList( String patternList, String delimiter )
    {
        super( patternList, delimiter );
    }

    /** Gets a map of Os to PatternList for that Os */
    public synchronized Map<Os, PatternList> getOsPatternLists()
    {
        // Returns a copy of the map, but the PatternList values inside it are the same objects
        // this list holds.
        return new LinkedHashMap<Os, PatternList>( osPatternLists );
    }

    private PatternList getOsPatternList( Os os )
    {
        return osPatternLists.get( os );
    }

    private PatternList getMyOsPatternList()
    {
        if ( myOsPatternList == null )
        {
            Os os = SystemProperties.getOs();
            PatternList osPatternList = getOsPatternList( os );
            if ( osPatternList == null )
            {
                return new PatternList();
            }
            myOsPatternList = osPatternList;
        }
        return myOsPatternList;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.utils.PatternList#addPatterns(com.renrilin.utils.IPatternList)
     */
    public synchronized void addPatterns( IPatternList another )
    {
        super.addPatterns( another );
        // OS-specific lists are merged only when the other list is also an OsPatternList.
        // Otherwise only its common patterns are added.
        if ( another instanceof OsPatternList )
        {
            OsPatternList anotherOsPatternList = (OsPatternList)another;
            Set<Os> otherKeys = anotherOsPatternList.osPatternLists.keySet();
            for ( Os key : otherKeys )
            {
                PatternList osList = anotherOsPatternList.osPatternLists.get( key );
                PatternList myOslist = osPatternLists.get( key );
                // Creates the per-OS list on first use, so every OS key of the other list ends up
                // present here.
                if ( myOslist == null )
                {
                    myOslist = new PatternList();
                    osPatternLists.put( key, myOslist );
                }
                myOslist.addPatterns( osList );
            }
        }
    }

    public synchronized void addPattern( String regex, Os os )
    {
        PatternList list = getOsPatternList( os );
        if ( list == null )
        {
            list = new PatternList();
            osPatternLists.put( os, list );
        }
        list.addPattern( regex );
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.utils.PatternList#clear()
     */
    public synchronized void clear()
    {
        super.clear();
        osPatternLists.clear();
        // Drops the cached OS list so the next match resolves it again against the emptied map.
        myOsPatternList = null;
    }

    public synchronized boolean contains( String pattern, Os os )
    {
        PatternList list = getOsPatternList( os );
        // Looks only at the given OS's list, not at the OS-independent patterns.
        return list != null ? list.contains( pattern ) : false;
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.utils.PatternList#getChecksum()
     */
    public synchronized MD5Value getChecksum()
    {
        MD5 md5 = new MD5();
        MD5Value thisChecksum = super.getChecksum();
        // The common checksum goes in first, then each OS list in map insertion order. The same
        // per-OS patterns added for the OSes in a different order give a different checksum.
        md5.update( thisChecksum.array() );
        for ( PatternList list : osPatternLists.values() )
        {
            MD5Value checksum = list.getChecksum();
            md5.update( checksum.array() );
        }

        // combine the checksums of the OS-independent list and each OS-specific list
        return new MD5Value( md5.getValue() );
    }

    /*
     * (non-Javadoc)
     * @see com.renrilin.utils.PatternList#match(java.lang.String)
     */
    public synchronized boolean match( String text )
    {
        // first check common defaults
        boolean match = super.match( text );

        // OS-specific patterns only extend the common list. They cannot cancel a common match.
        if ( !match )
        {
            // then check my OS specific list
            match = getMyOsPatternList().match( text );
        }
        return match;
    }

    public synchronized boolean match( File file )
    {
        boolean match = super.match( file );
        if ( !match )
        {
            match = getMyOsPatternList().match( file );
        }
        return match;
    }

    public synchronized void removePattern( String regex, Os os )
    {
        PatternList list = getOsPatternList( os );
        if ( list != null )
        {
            list.removePattern( regex );
        }
    }

    public synchronized int size()
    {
        int size = super.size();
        for ( PatternList list : osPatternLists.values() )
        {
            // Counts the lists of every OS, not only the running one. A pattern present in several
            // lists is counted once per list.
            size += list.size();
        }
        return size;
    }

    /**
     * Builds a delta list from this list to another list.
     * 
     * @param other
     * @return the delta list, including the OS-specific delta lists
     */
    public synchronized DeltaList<String> buildDeltaList( IPatternList other )
    {
        DeltaList<String> parent = super.buildDeltaList( other );

        // The result is always an OsDeltaList wrapping the common delta, even when other is not an
        // OsPatternList.
        OsDeltaList<String> osDL = new OsDeltaList<String>( parent );
        if ( other instanceof OsPatternList )
        {
            OsPatternList otherOsPL = (OsPatternList)other;
            // Each known OS, including Os.Other, gets a delta.
            buildDeltaList( osDL, Os.Windows, otherOsPL );
            buildDeltaList( osDL, Os.Macintosh, otherOsPL );
            buildDeltaList( osDL, Os.Linux, otherOsPL );
            buildDeltaList( osDL, Os.Solaris, otherOsPL );
            buildDeltaList( osDL, Os.Other, otherOsPL );
        }
        return osDL;
    }

    private void buildDeltaList( OsDeltaList<String> osDL, Os os, OsPatternList other )
    {
        PatternList myOsList = getOsPatternList( os );
        // A missing list on either side is treated as empty, so each of these OSes always gets
        // a delta entry.
        if ( myOsList == null )
        {
            myOsList = new PatternList();
        }
        PatternList otherOsList = other.getOsPatternList( os );
        if ( otherOsList == null )
        {
            otherOsList = new PatternList();
        }

        // this should trigger the default algorithm defined above in the parent method
        DeltaList<String> dl = myOsList.buildDeltaList( otherOsList );
        osDL.setDeltaList( os, dl );
    }

    /**
     * Merges the given delta list with this pattern list.
     */
    public synchronized void merge( DeltaList<String> deltas )
    {
        super.merge( deltas );
        // A plain DeltaList only updates the common patterns.
        if ( deltas instanceof OsDeltaList )
        {
            OsDeltaList<String> osDeltas = (OsDeltaList<String>)deltas;
            Map<Os,DeltaList<String>> osDeltaLists = osDeltas.getOsDeltaLists();
            for ( Os os : osDeltaLists.keySet() )
            {
                DeltaList<String> osDL = osDeltaLists.get( os );
                PatternList list = osPatternLists.get( os );
                if ( list == null )
                {
                    list = new PatternList();
                    osPatternLists.put( os, list );
                }

                // this should trigger the default algorithm defined above in the parent method
                list.merge( osDL );
            }
        }
    }

    public String toString()
    {
        return super.toString() + "; " + osPatternLists;
    }

}
