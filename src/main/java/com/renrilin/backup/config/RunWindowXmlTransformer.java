/*
 * Reads and writes a RunWindow as a runWindow child element that holds an always flag, start and
 * end time-of-day values and a days string; toXml writes all four children and fromXml reads them
 * back.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.RunWindow;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.EnumSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RunWindowXmlTransformer implements IXmlTransformer {
	
	private interface Xml {
		
		String RUN_WINDOW = "runWindow";
		
		String ALWAYS = "always";
		
		String START_TOD = "startTimeOfDay";
		
		String END_TOD = "endTimeOfDay";
		
		String DAYS = "days";
	}
	
	@Override
	public Object fromXml(Object target, Node parent) throws Exception {
		// The target argument is not used; when the parent has no runWindow child, this default
		// RunWindow is returned as is.
		RunWindow rw = new RunWindow();
		Element e = XmlTool.getElement((Element) parent, Xml.RUN_WINDOW);
		if (e != null) {
			rw.setAlwaysRun(XmlTool.getBoolean(e, Xml.ALWAYS));
			rw.setStartTimeOfDay(XmlTool.get(e, Xml.START_TOD));
			rw.setEndTimeOfDay(XmlTool.get(e, Xml.END_TOD));
			final String week = XmlTool.get(e, Xml.DAYS);
			final EnumSet<Weekday> days;
			// A missing or empty days value means every weekday.
			if (LangUtils.hasValue(week)) {
				days = Weekday.fromWeekString(week);
			} else {
				days = Weekday.ALL;
			}
			rw.setDays(days);
		}
		return rw;
	}
	
	@Override
	public void toXml(Object source, Document doc, Node parent) throws Exception {
		RunWindow rw = (RunWindow) source;
		Element e = XmlTool.add(doc, parent, Xml.RUN_WINDOW);
		XmlTool.setBoolean(e, Xml.ALWAYS, rw.isAlwaysRun());
		XmlTool.set(e, Xml.START_TOD, rw.getStartTimeOfDay());
		XmlTool.set(e, Xml.END_TOD, rw.getEndTimeOfDay());
		final EnumSet<Weekday> days = rw.getDays();
		// Days are stored through Weekday.toWeekString, the form that fromXml parses with
		// Weekday.fromWeekString.
		final String week = Weekday.toWeekString(days);
		XmlTool.set(e, Xml.DAYS, week);
	}
	
}
