/*
 * Builds a read-only screen that returns to the infos menu and shows the user id, the current date
 * and time, and the runtime's total, free and used memory.
 */
package unnamed;

public final class GeneralInfoForm extends BaseForm {
	public GeneralInfoForm() {
		super("General");
		setReturnScreen(MainController.instance.getInfosMenu());
		long timeMillis = System.currentTimeMillis();
		String dateStr = AppUtil.formatLongDate(timeMillis);
		appendItem(this, "User ID:", Settings.userId);
		appendItem(this, "Date:", dateStr);
		appendItem(this, "Time:", AppUtil.formatHourMinute(timeMillis));
		long totalMem = Runtime.getRuntime().totalMemory();
		long freeMem = Runtime.getRuntime().freeMemory();
		long usedMem = totalMem - freeMem;
		appendItem(this, "Memory usage", null);
		// Shifting by 10 divides by 1024 and drops the remainder, e.g. 2,100,000 bytes shows as
		// 2050kb.
		appendItem(this, " Total:", new StringBuffer().append(totalMem >> 10).append("kb").toString());
		appendItem(this, " Free:", new StringBuffer().append(freeMem >> 10).append("kb").toString());
		appendItem(this, " Used:", new StringBuffer().append(usedMem >> 10).append("kb").toString());
	}
}
