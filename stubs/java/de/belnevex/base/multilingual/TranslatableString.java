package de.belnevex.base.multilingual;

/**
 * Stand-in for the maker's base library: a text with optional %s arguments, not translated.
 */
public class TranslatableString {

    private final String text;
    private final Object[] args;

    public TranslatableString(final String text, final Object... args) {
        this.text = text;
        this.args = args;
    }

    @Override
    public String toString() {
        return args.length == 0 ? text : String.format(text, args);
    }
}
