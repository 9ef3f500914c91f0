package in.fenridex.diarybook.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.itextpdf.b.ak;
import com.itextpdf.b.al;
import com.itextpdf.b.h.c_2;
import com.itextpdf.b.h.dw;
import com.itextpdf.b.h_2;
import com.itextpdf.b.k;
import com.itextpdf.b.l;
import com.itextpdf.b.m;
import com.itextpdf.b.u;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.skydot.privatenotepad.withlock.R;

import in.fenridex.diarybook.entry.DiaryEntry2;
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

    private c_2 boldFont, regularFont;
    private boolean failed;

    private k document = new k();
    private ProgressDialog progressDialog;
    private final ArrayList<DiaryEntry2> entries;


    public PdfExportTask(Context context, File outputFile, ArrayList<DiaryEntry2> entries,
                         EntryActionListener listener) {
        this.context = context;
        this.outputFile = outputFile;
        this.entries = entries;
        this.listener = listener;
    }

    private void writeDocument() throws l, FileNotFoundException {
        loadFonts();
        dw pdfWriter = dw
                .a(document, new FileOutputStream(outputFile));
        String text;
        document.b(context.getString(R.string.developer_name));
        document.a(ak.k);
        document.a();
        pdfWriter.g();
        pdfWriter.c(true);
        for (int i = 0; i < entries.size(); i++) {
            DiaryEntry2 entry = entries.get(i);
            if (2 == entry.c()) {
                text = "\n" + entry.a() + "\n\n";
                addParagraph(text);
                if (DiaryUtils.isNotEmpty(entry.e())) {
                    text = entry.e() + "\n\n";
                    addParagraph(text);
                }
                try {
                    if (DiaryUtils.isNotEmpty(entry.f())) {
                        String[] imagesName = entry.f().split(",");
                        for (String anImagesName : imagesName) {
                            u img = u
                                    .a(ViewEntryFragment.IMAGES_PATH
                                            + anImagesName);
                            img.d(300f, 300f);
                            img.a(1);
                            document.a((m) img);
                        }
                        text = "\n";
                        addParagraph(text);
                    }

                    String htmlString = "<html> <head></head><div style=\"font-size:20px;\"> "
                            + entry.b().replaceAll("<br>",
                            "<br />") + "</div></html>";
                    ByteArrayInputStream inp = new ByteArrayInputStream(
                            htmlString.getBytes());
                    XMLWorkerHelper.getInstance().parseXHtml(pdfWriter,
                            document,
                            inp);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                text = "______________________________________________________________________________\n";
                addParagraph(text);
            } else {
                text = "\n" + entry.a() + "\n" + "\n" + entry.b() + "\n";
                addParagraph(text + "______________________________________________________________________________\n");
            }
        }
        if (document != null)
            document.b();
        pdfWriter.b();
    }

    private void loadFonts() {
        try {
            boldFont = c_2.a("Helvetica-Bold", "Cp1252", false);

            regularFont = c_2.a("Helvetica", "Cp1252", false);
        } catch (Exception e) {

        }
    }

    private void addParagraph(String paragraphString) {
        h_2 chunk = new h_2(paragraphString);
        al paragraph = new al();
        paragraph.a(3);
        paragraph.add(chunk);
        try {

            document.a(paragraph);

        } catch (l e) {
            e.printStackTrace();
        }
    }

    protected String generatePdf(String... params) {
        try {
            writeDocument();
        } catch (FileNotFoundException | l e) {
            failed = true;
        }
        return null;
    }

    protected void showResult(String result) {
        progressDialog.dismiss();
        if (failed) {
            StyledToast
                    .error(context,
                            context.getString(R.string.message_pdf_save_failure),
                            Toast.LENGTH_SHORT).show();
        } else {
            listener.onExported(outputFile.getPath(),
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
        if (1 == LApplication.getLightDark()) {
            progressDialog = new ProgressDialog(context,
                    R.style.ProgressDialogLight);
        } else {
            progressDialog = new ProgressDialog(context,
                    2);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context
                .getString(R.string.message_saving_pdf));
        progressDialog.show();
    }

}
