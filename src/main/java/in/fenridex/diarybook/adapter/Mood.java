package in.fenridex.diarybook.adapter;

public class Mood {

    // A smiley of the mood picker: its drawable and the code stored with an entry
    public static class MoodItem {
        private final int drawableId;
        private final String code;

        public MoodItem(int drawableRes, String code) {
            this.drawableId = drawableRes;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }
}
