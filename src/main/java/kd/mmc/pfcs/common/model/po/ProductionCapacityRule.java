package kd.mmc.pfcs.common.model.po;

import java.util.ArrayList;
import java.util.List;

/**
 * Input of the bench capacity calculation: production calendars and production rules.
 */
public class ProductionCapacityRule {

	private List<ProductionCalendar> calendarList = new ArrayList<>();
	private List<ProductionRule> ruleList = new ArrayList<>();

	public List<ProductionCalendar> getCalendarList() {
		return calendarList;
	}

	public List<ProductionRule> getRuleList() {
		return ruleList;
	}
}
