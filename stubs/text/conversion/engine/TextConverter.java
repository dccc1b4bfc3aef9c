package text.conversion.engine;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

/**
 * Stand-in for the traditional-to-simplified Chinese converter the app calls, which no package
 * registry serves. The conversion itself is handed on to opencc4j.
 */
public class TextConverter {
    private static final TextConverter INSTANCE = new TextConverter();

    public static TextConverter getInstance() {
        return INSTANCE;
    }

    /**
     * Converts traditional Chinese text to simplified Chinese.
     */
    public String convert(String text) throws IOException {
        return ZhConverterUtil.toSimple(text);
    }
}
