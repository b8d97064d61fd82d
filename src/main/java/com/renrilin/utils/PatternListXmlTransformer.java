/*
 * Reads and writes pattern lists as XML. fromXml gathers pattern elements under a patternList
 * element into a new PatternList or OsPatternList, choosing the type of the object passed in. It
 * then either adds them to that object or returns the new list in its place. toXml writes the
 * OS-independent patterns directly under patternList and each OS-specific list inside a child
 * element named by XmlTool.getOsString. The fromXml search also finds patterns nested in those
 * groups. ConfigProperties, when supplied, turn on strict parsing and publish mode; without them
 * both are off.
 */
package com.renrilin.utils;

import com.renrilin.config.ConfigProperties;
import com.renrilin.logging.Logger;
import com.renrilin.xml.IXmlProperties;
import com.renrilin.xml.IXmlTransformerWithProperties;
import com.renrilin.xml.XmlTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML translator for PatternLists and OsPatternLists. 
 * 
 */
public class PatternListXmlTransformer implements IXmlTransformerWithProperties {
   private static final Logger log = Logger.getLogger( PatternListXmlTransformer.class.getName() );

   private interface Xml {
      String PATTERN_LIST = "patternList";
      String PATTERN = "pattern";
      String REGEX = "regex";
      String LOCKED = "locked";
   }

   @Override
   public Object fromXml( Object object, Node parent_ ) throws Exception {
      return fromXml( object, parent_, null );
   }

   @Override
   public Object fromXml( Object object, Node parent_, IXmlProperties properties ) throws Exception {
      Element parent = (Element) parent_;

      boolean osList = object instanceof OsPatternList;
      boolean strict = isStrict( properties );

      IPatternList patternList = (IPatternList) object;
      IPatternList patternListNew;
      if ( osList ) {
         patternListNew = new OsPatternList();
      } else {
         patternListNew = new PatternList();
      }

      Element e = XmlTool.getElement( parent, Xml.PATTERN_LIST );
      if ( e != null ) {
         // In strict mode only pattern elements come back from XmlTool.getElements; otherwise
         // every nested element carrying a regex is found, at any depth.
         for ( Element patternElem : findRegexPatternNodes( e, strict ) ) {
            PatternFromXml p = patternFromXml( patternElem, strict );
            // Elements without a regex are skipped without a warning.
            if ( p.regex != null ) {
               try {
                  // An OS-tagged pattern goes to that OS's list only when the target is an
                  // OsPatternList; for a plain PatternList the OS is ignored and the pattern joins
                  // the single list.
                  if ( osList && p.os != null ) {
                     ( (OsPatternList) patternListNew ).addPattern( p.regex, p.os );
                  } else {
                     patternListNew.addPattern( p.regex );
                  }
               } catch ( Exception ex ) {
                  // Probably a bad regular expression (user error) 
                  //  -- just log so we don't abort all the other patterns.
                  log.warn( "Exception adding pattern - regex=" + p.regex + ", " + ex, e );
               }
            }
         }
      }

      // The locked flag is read from the element passed in, not from its patternList child.
      boolean elementLocked = isLocked( parent );
      boolean publishMode = isPublishMode( properties );

      // additive if this element IS NOT locked, basically
      if ( publishMode && !elementLocked ) {
         // Only publish mode on an unlocked element adds to the existing object, changing it in
         // place; every other case, including null properties, returns the newly parsed list and
         // drops the old patterns.
         patternList.addPatterns( patternListNew );
      } else {
         // override
         patternList = patternListNew;
      }

      return patternList;
   }

   private boolean isPublishMode( IXmlProperties p_ ) {
      return p_ != null && p_ instanceof ConfigProperties ? ( (ConfigProperties) p_ ).isPublishMode() : false;
   }

   private boolean isStrict( IXmlProperties p_ ) {
      return p_ != null && p_ instanceof ConfigProperties ? ( (ConfigProperties) p_ ).isStrict() : false;
   }

   private boolean isLocked( Element e ) {
      return XmlTool.getBoolean( e, Xml.LOCKED );
   }

   /**
    * The OS comes from the pattern element first. Failing that, in non-strict mode, the loop
    * climbs through ancestor elements until one yields an OS or the patternList element is
    * reached, whose own OS is never read. For example, a pattern inside an OS group inside
    * patternList takes the group's OS.
    */
   private PatternFromXml patternFromXml( Element patternElem, boolean strict ) {
      PatternFromXml p = new PatternFromXml();
      p.regex = XmlTool.get( patternElem, Xml.REGEX );
      if ( p.regex != null ) {
         p.os = XmlTool.getOs( patternElem );
         Node node = patternElem.getParentNode();
         // in non-strict mode, inherit the os from the enclosing elements up to the pattern list
         while ( p.os == null && node != null && node instanceof Element ) {
            if ( node.getNodeName().equalsIgnoreCase( Xml.PATTERN_LIST ) || strict ) {
               break;
            } else {
               Element elem = (Element) node;
               p.os = XmlTool.getOs( elem );
               node = elem.getParentNode();
            }
         }
      }
      return p;
   }

   /**
    * The non-strict search is depth-first: a child element carrying a regex value is taken and its
    * own children are not searched. A child without one is searched recursively, so the elements
    * stay in document order.
    */
   private Iterable<Element> findRegexPatternNodes( Element parent, boolean strict ) {
      Iterable<Element> elements;

      if ( strict ) {
         elements = XmlTool.getElements( parent, Xml.PATTERN );
      } else {
         List<Element> rv = new ArrayList<Element>();

         NodeList nl = parent.getChildNodes();
         for ( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            if ( n.getNodeType() == n.ELEMENT_NODE ) {
               Element e = (Element) n;
               String regex = XmlTool.get( e, Xml.REGEX );
               if ( LangUtils.hasValue( regex ) ) {
                  rv.add( e );
               } else {
                  Iterable<Element> children = findRegexPatternNodes( e, strict );
                  for ( Element c : children ) {
                     rv.add( c );
                  }
               }
            }
         }

         elements = rv;
      }

      return elements;

   }

   @Override
   public void toXml( Object obj_, Document doc, Node parent_ ) throws Exception {
      toXml( obj_, doc, parent_, null );
   }

   @Override
   public void toXml( Object obj_, Document doc, Node parent_, IXmlProperties p_ ) throws Exception {
      IPatternList obj = (IPatternList) obj_;
      Element e = XmlTool.add( doc, parent_, Xml.PATTERN_LIST );
      for ( String pattern : (List<String>) obj.getPatternStrings() ) {
         addPatternToXml( doc, e, pattern );
      }

      if ( obj instanceof OsPatternList ) {
         OsPatternList ospl = (OsPatternList) obj;
         Map<Os, PatternList> osPatternLists = ospl.getOsPatternLists();
         // An OS for which XmlTool.getOsString returns null is left out of the output, so its
         // patterns are not written.
         for ( Os os : osPatternLists.keySet() ) {
            String osString = XmlTool.getOsString( os );
            if ( osString != null ) {
               PatternList osPatternList = osPatternLists.get( os );
               addPatternsToXml( doc, e, osString, osPatternList.getPatternStrings() );
            }
         }
      }
   }

   private void addPatternsToXml( Document doc, Element parent, String osString, List<String> patterns ) {
      Element osGroup = XmlTool.add( doc, parent, osString );
      for ( String pattern : patterns ) {
         addPatternToXml( doc, osGroup, pattern );
      }
   }

   private void addPatternToXml( Document doc_, Element parent_, String pattern ) {
      Element e = XmlTool.add( doc_, parent_, Xml.PATTERN );
      XmlTool.set( e, Xml.REGEX, pattern );
   }

   /**
    * Holds one parsed pattern; os stays null when no OS was found, which sends the regex to the
    * OS-independent list.
    */
   private static class PatternFromXml {
      String regex;
      Os os;
   }
}
