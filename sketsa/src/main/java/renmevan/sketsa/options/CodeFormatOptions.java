package renmevan.sketsa.options;

/**
 * The code format options, how the generated SVG code looks like
 */
public final class CodeFormatOptions extends AbstractOptions {
    /** Unique instance of this class */
    private static CodeFormatOptions instance = new CodeFormatOptions();
    
    // Properties
    private final static String STYLING_CSS_PROPERTY = "styling_css";
    
    public static CodeFormatOptions getInstance() {
        return instance;
    }
    
    protected CodeFormatOptions() {
        nodeName = "codeformat";
    }
    
    /**
     * Is styling written as CSS. If true the style properties go into
     * the style attribute, otherwise into presentation attributes.
     * The value is read from the preferences on each call, default is true.
     * @return true if styling CSS
     */
    public boolean isStylingCSS() {
        return getPreferences().getBoolean(STYLING_CSS_PROPERTY, true);
    }
}
