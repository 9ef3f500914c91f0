/*
 * Exports diary entries to an A4 PDF with iText on a background thread, while a progress dialog
 * that cannot be cancelled is shown. Entries of type 2 get a header, an optional title, their
 * images and their HTML text rendered by XMLWorker; other types get plain header and text. A
 * separator line follows each entry. On success the listener receives the output path and 1; on
 * failure an error toast is shown.
 */
package in.fenridex.diarybook.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.model.ExportEntry;
import in.fenridex.diarybook.listener.EntryActionListener;
import in.fenridex.diarybook.ui.viewentry.ViewEntryFragment;
import in.fenridex.diarybook.util.DiaryUtils;
import in.fenridex.diarybook.util.LApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import styled.toast.util.StyledToast;

public class PdfExportTask extends AsyncTask<String, Void, String> {
    private Context context;
    private File outputFile;
    private EntryActionListener listener;

    private BaseFont boldFont, regularFont;
    private boolean failed;

    /**
     * The one document all helpers write into; once closed it cannot be reopened, so each task
     * exports once.
     */
    private Document document = new Document();
    private ProgressDialog progressDialog;
    private final ArrayList<ExportEntry> entries;


    public PdfExportTask(Context context, File outputFile, ArrayList<ExportEntry> entries,
                         EntryActionListener listener) {
        this.context = context;
        this.outputFile = outputFile;
        this.entries = entries;
        this.listener = listener;
    }

    /**
     * The writer must be attached, and the author and page size set, before open() for them to
     * apply from the first page.
     */
    private void writeDocument() throws DocumentException, FileNotFoundException {
        loadFonts();
        PdfWriter pdfWriter = PdfWriter
                .getInstance(document, new FileOutputStream(outputFile));
        String text;
        document.addAuthor(context.getString(R.string.developer_name));
        document.setPageSize(PageSize.A4);
        document.open();
        pdfWriter.setLinearPageMode();
        // Keeps images in the order they are added relative to the text, instead of letting iText
        // defer an image that does not fit.
        pdfWriter.setStrictImageSequence(true);
        for (int i = 0; i < entries.size(); i++) {
            ExportEntry entry = entries.get(i);
            if (2 == entry.getType()) {
                text = "\n" + entry.getHeader() + "\n\n";
                addParagraph(text);
                if (DiaryUtils.isNotEmpty(entry.getTitle())) {
                    text = entry.getTitle() + "\n\n";
                    addParagraph(text);
                }
                try {
                    if (DiaryUtils.isNotEmpty(entry.getImages())) {
                        // Image names are comma-separated and added to IMAGES_PATH, so
                        // "a.jpeg,b.jpeg" adds two images.
                        String[] imageNames = entry.getImages().split(",");
                        for (String imageName : imageNames) {
                            Image img = Image
                                    .getInstance(ViewEntryFragment.IMAGES_PATH
                                            + imageName);
                            // Shrinks or grows the image to fit within 300x300 points while
                            // keeping its aspect ratio.
                            img.scaleToFit(300f, 300f);
                            img.setAlignment(Image.MIDDLE);
                            document.add(img);
                        }
                        text = "\n";
                        addParagraph(text);
                    }

                    // XMLWorker parses XHTML, so each <br> is rewritten as the self-closing <br
                    // />; the text is wrapped in a 20px div.
                    String htmlString = "<html> <head></head><div style=\"font-size:20px;\"> "
                            + entry.getText().replaceAll("<br>",
                            "<br />") + "</div></html>";
                    // getBytes uses the platform's default charset.
                    ByteArrayInputStream inp = new ByteArrayInputStream(
                            htmlString.getBytes());
                    XMLWorkerHelper.getInstance().parseXHtml(pdfWriter,
                            document,
                            inp);

                } catch (Exception ex) {
                    // A bad image or bad HTML drops only the rest of that entry's body; the
                    // separator is still added and the export goes on.
                    ex.printStackTrace();
                }

                text = "______________________________________________________________________________\n";
                addParagraph(text);
            } else {
                // Entries of other types are added as one plain text chunk with no HTML parsing.
                text = "\n" + entry.getHeader() + "\n" + "\n" + entry.getText() + "\n";
                addParagraph(text + "______________________________________________________________________________\n");
            }
        }
        // Closing the document writes out the remaining pages before the writer itself is closed.
        if (document != null)
            document.close();
        pdfWriter.close();
    }

    /**
     * Builds the standard, non-embedded Helvetica fonts in Cp1252; on failure the exception is
     * dropped and the fields stay null.
     */
    private void loadFonts() {
        try {
            boldFont = BaseFont.createFont("Helvetica-Bold", "Cp1252", false);

            regularFont = BaseFont.createFont("Helvetica", "Cp1252", false);
        } catch (Exception e) {

        }
    }

    /**
     * Adds justified text in the default font; a DocumentException is printed and not passed on,
     * so it does not mark the export as failed.
     */
    private void addParagraph(String paragraphString) {
        Chunk chunk = new Chunk(paragraphString);
        Paragraph paragraph = new Paragraph();
        paragraph.setAlignment(Element.ALIGN_JUSTIFIED);
        paragraph.add(chunk);
        try {

            document.add(paragraph);

        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only FileNotFoundException (opening the output) and DocumentException from writeDocument set
     * failed; the result is always null.
     */
    protected String generatePdf(String... params) {
        try {
            writeDocument();
        } catch (FileNotFoundException | DocumentException e) {
            failed = true;
        }
        return null;
    }

    /**
     * Dismisses the dialog from onPreExecute, then either shows the error toast or hands the file
     * path and 1 to the listener.
     */
    protected void showResult(String result) {
        progressDialog.dismiss();
        if (failed) {
            StyledToast
                    .error(context,
                            context.getString(R.string.message_pdf_save_failure),
                            Toast.LENGTH_SHORT).show();
        } else {
            listener.onExportFinished(outputFile.getPath(),
                    1);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return generatePdf(params);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        // A value of 1 selects the light dialog style; any other value uses the dark Holo theme.
        if (1 == LApplication.getLightDark()) {
            progressDialog = new ProgressDialog(context,
                    R.style.ProgressDialogLight);
        } else {
            progressDialog = new ProgressDialog(context,
                    android.app.AlertDialog.THEME_HOLO_DARK);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context
                .getString(R.string.message_saving_pdf));
        progressDialog.show();
    }

}
