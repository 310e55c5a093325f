package unnamed;

/**
 * Names the two number-choice modes: suggested number or selected number.
 */
public enum NumberChoiceMode {
    SUGGESTED_NUMBER,
    SELECT_NUMBER,
}
