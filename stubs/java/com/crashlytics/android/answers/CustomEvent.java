// Stand-in for the Answers event-reporting kit, which is not served: a named event.
package com.crashlytics.android.answers;

public class CustomEvent {
	private final String name;

	public CustomEvent(String name) { this.name = name; }

	@Override
	public String toString() { return name; }
}
