/*
 * Provides a date input field that displays dates with their time but accepts several typed forms.
 * Its custom converter replaces the field's single-pattern conversion in both directions. Parsing
 * tries the full date-time pattern, then date only, then date with hours and minutes. Output
 * always uses the full date-time pattern.
 */
package de.torvonix.listview;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.wicket.extensions.markup.html.form.DateTextField;
import org.apache.wicket.extensions.yui.calendar.DatePicker;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.convert.IConverter;

/** Date text field with a date picker that also accepts date and time input. */
class DateTextFieldEx extends DateTextField {
	private static final String DATE_FORMAT = "dd.MM.yyyy";
	private static final String TIME_FORMAT = "HH:mm:ss";
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT);
	private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
	private SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat(DATE_FORMAT + " HH:mm");

	public DateTextFieldEx(String id, IModel<Date> model) {
		// The DateTextField base gets the date-only pattern, but getConverter below overrides
		// conversion both ways.
		super(id, model, DATE_FORMAT);

		DatePicker datePicker = new DatePicker();
		// The picker opens only from its own button, not by clicking into the text.
		datePicker.setShowOnFieldClick(false);
		this.add(datePicker);
	}

	@Override
	public IConverter getConverter(Class<?> type) {
		return new IConverter() {
			public Object convertToObject(String value, Locale locale) {
				Date d;
				try {
					// "05.03.2010 14:30:15" parses here; "05.03.2010" fails and falls through to
					// dateFormat, which yields midnight of that day.
					d = (Date) DateTextFieldEx.this.dateTimeFormat.parseObject(value.replace(TIME_FORMAT, ""));
				} catch (Exception e) {
					try {
						d = (Date) DateTextFieldEx.this.dateFormat.parseObject(value);
					} catch (Exception e2) {
						try {
							d = (Date) DateTextFieldEx.this.shortDateTimeFormat.parseObject(value);
						} catch (Exception e3) {
							// When no pattern matches, the converter returns null instead of
							// throwing.
							d = null;
						}
					}
				}
				return d;
			}

			public String convertToString(Object object, Locale locale) {
				// A date-only input therefore comes back as e.g. "05.03.2010 00:00:00".
				return DateTextFieldEx.this.dateTimeFormat.format((Date) object);
			}
		};
	}
}
