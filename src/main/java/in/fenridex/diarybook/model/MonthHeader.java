package in.fenridex.diarybook.model;

/**
 * The month header shown above the entries of one month in the lists.
 */
public class MonthHeader {
    public int year;
    public int month;
    public String monthName;

    public MonthHeader(int year, int month, String monthName) {
        this.year = year;
        this.month = month;
        this.monthName = monthName;
    }
}
