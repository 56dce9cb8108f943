// Stand-in for Architectury's EventResult: whether a listener lets the event go on, or stops it with a value.
package dev.architectury.event;

public final class EventResult {
    private static final EventResult TRUE = new EventResult(true, true);
    private static final EventResult STOP = new EventResult(true, null);
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult FALSE = new EventResult(true, false);
    private final boolean interruptsFurtherEvaluation;
    private final Boolean value;

    private EventResult(boolean interruptsFurtherEvaluation, Boolean value) {
        this.interruptsFurtherEvaluation = interruptsFurtherEvaluation;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }

    public static EventResult interruptFalse() { return FALSE; }

    public boolean interruptsFurtherEvaluation() { return interruptsFurtherEvaluation; }

    public Boolean value() { return value; }

    public boolean isEmpty() { return value == null; }

    public boolean isPresent() { return value != null; }

    public boolean isFalse() { return Boolean.FALSE.equals(value); }

    @Override
    public String toString() { return interruptsFurtherEvaluation ? "interrupt(" + value + ")" : "pass"; }
}
