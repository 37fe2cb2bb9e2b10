/*
 * Renders one order into a single-page A4 PDF report and saves it in the order's media directory.
 * generatePdf takes three DAOs from the DBAdapter and stores them in fields; getCauses later reads
 * orderHistoryDAO, so it only works after generatePdf has set it. It loads history, spare requests
 * and asset counters and passes them to the draw methods, which paint boxes and text at fixed
 * point coordinates on one page canvas, top to bottom. The draw methods share the canvas
 * transform, and each section that follows one leaving a translation in place starts with
 * setMatrix(null), so the call order matters.
 */
package ar.com.mineren.mobile.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.db.AssetCounterDAO;
import ar.com.mineren.mobile.db.DBAdapter;
import ar.com.mineren.mobile.db.OrderHistoryDAO;
import ar.com.mineren.mobile.db.SpareRequestDAO;
import ar.com.mineren.mobile.model.Asset;
import ar.com.mineren.mobile.model.AssetCounter;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.model.OrderCause;
import ar.com.mineren.mobile.model.OrderHistory;
import ar.com.mineren.mobile.model.SpareRequest;
import ar.com.mineren.mobile.security.NoAccountAvailableException;
import ar.com.mineren.mobile.view.MediaAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PdfService {

    private static final String LOG_TAG = "OrderActivity";

    // Tamaño de pagina A4 en puntos
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;

    /**
     * Full-width boxes run from x 30 to 565, a width of 535 = 595 - 2 * 30.
     */
    private static final int A4_MARGIN_SIDES = 30;
    /**
     * Used as the y of the logo and of the header status box.
     */
    private static final int A4_MARGIN_TOP_BOT = 50;

    /**
     * Applied to every rounded box outline.
     */
    private static final float CORNER_RADIUS = 5.0f;
    /**
     * Gap between the top of the fault box and the top of its wrapped text.
     */
    private static final int LINE_HEIGHT = 8;
    /**
     * Text inset from a box's left edge, and also the distance from the box top to the title
     * baseline, because drawText puts its baseline at the given y.
     */
    private static final int PADDING = 15;

    protected Context context;
    protected AccountManager accountManager;
    protected OrderHistoryDAO orderHistoryDAO;
    protected SpareRequestDAO spareRequestDAO;
    protected AssetCounterDAO assetCounterDAO;
    /**
     * Filled black text paint for body lines and separator lines; strokeStrong is a bold copy used
     * for box titles.
     */
    protected Paint strokeDefault;
    protected Paint strokeStrong;
    /**
     * Outline-only paint for the rounded box borders.
     */
    protected Paint strokeBorderBox;


    public PdfService(Context context) {
        this.context = context;
        this.accountManager = AccountManager.get(context);

        //inicializo configuraciones de pintura por default
        strokeDefault = new Paint();
        strokeDefault.setColor(Color.BLACK);
        strokeDefault.setStyle(Paint.Style.FILL);
        strokeDefault.setStrokeWidth(1);
        strokeDefault.setTypeface(Typeface.DEFAULT);

        //inicializo configuraciones de pintura para remarcar
        strokeStrong = new Paint(strokeDefault);
        strokeStrong.setTypeface(Typeface.DEFAULT_BOLD);

        //inicializo configuraciones de pintura para los rectangulos con borde
        strokeBorderBox = new Paint();
        strokeBorderBox.setColor(Color.BLACK);
        strokeBorderBox.setStyle(Paint.Style.STROKE);
        strokeBorderBox.setStrokeWidth(1.5f);
    }

    /**
     * Exceptions from the DAOs, drawing or file writing reach the caller, and drawing and I/O
     * failures are logged first; order 57 yields a file named "Order 57.pdf".
     */
    public File generatePdf(Order order, DBAdapter dbAdapter) throws Exception
    {
        //instancia data access objects que voy a requerir
        this.orderHistoryDAO = dbAdapter.getOrderHistoryDAO();
        this.spareRequestDAO = dbAdapter.getSpareRequestDAO();
        this.assetCounterDAO = dbAdapter.getAssetCounterDAO();

        // Loaded once and shared by the header, task details, status and signature sections.
        ArrayList<OrderHistory> orderHistoryList = this.orderHistoryDAO.findByOrder(order, true);
        ArrayList<SpareRequest> spareRequestList = this.spareRequestDAO.findByOrder(order);
        ArrayList<AssetCounter> assetCountersList = this.assetCounterDAO.getAssetCountersWithClass(order.getAsset());

        // Creo un nuevo objeto documento con el criterio de ahcerlo en A4, 72PPI
        PdfDocument document = new PdfDocument();

        try {
            // Inicio una nueva pagina (cada pagina puede tener su propio ancho y alto, asi que es necesario definirlo en cada una)
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);

            //Canvas es donde dibujamos lo que queremos
            Canvas pageCanvas = page.getCanvas();

            //Encabezado: Logo+Inf. Servicio
            drawHeader(pageCanvas, order, orderHistoryList);
            //Caja: Datos Cliente
            drawClientBox(pageCanvas, order);
            //Datos Impresora
            drawAssetBox(pageCanvas, order, assetCountersList);
            //Falla/Sintoma & Tareas realizadas
            drawTaskDetails(pageCanvas, order, orderHistoryList);
            //Resumen
            drawStatus(pageCanvas, order, orderHistoryList);
            //Detalle Repuestos
            drawSpares(pageCanvas, order, spareRequestList);
            //Contraparte firma
            drawSignatures(pageCanvas, order, orderHistoryList);

            //cierro la pagina
            document.finishPage(page);

        } catch (Exception e)
        {
            // Drawing failures are logged and rethrown unchanged, so the file step below is never
            // reached.
            Log.e(LOG_TAG, "Error creating PDF.", e);
            throw e;
        }

        try {
            //create file
            File dir = new File(MediaAdapter.getOrderMediaDirectory(context, order.getId()));
            //create folder if it doesn't exist
            dir.mkdirs();
            //create file
            File file = new File(dir, String.format("Order %s.pdf", order.getId()));
            // FileOutputStream truncates an existing file, so generating the report again for the
            // same order replaces the earlier file.
            if (!file.exists()) file.createNewFile();
            //write to file
            FileOutputStream fos = new FileOutputStream(file);
            document.writeTo(fos);

            // Cierro el documento
            document.close();

            // guardo finalmente el documento y cierro el archivo
            fos.close();
            return file;
        }
        catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Error creating/finding file");
            throw e;
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Error generating file.", e);
            throw e;
        }

    }

    private void drawHeader(Canvas canvasContext, Order order, ArrayList<OrderHistory> orderHistoryList)
    {
        // Logo
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decoding at the canvas density with inScaled off keeps the stored pixel size until the
        // explicit resize below.
        opts.inTargetDensity = canvasContext.getDensity();
        opts.inScaled = false;
        opts.outHeight = 52;
        opts.outWidth = 250;
        Bitmap bmLogo = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.company_logo_pdf, opts);
        // Forces the logo to 250 x 52, so it spans x 30 to 280 and y 50 to 102 whatever the
        // resource size.
        bmLogo = Bitmap.createScaledBitmap(bmLogo, 250, 52, true);
        canvasContext.drawBitmap(bmLogo, A4_MARGIN_SIDES, A4_MARGIN_TOP_BOT, null);

        //Inf. Servicio
        //con TextPaint hago que se puedan definir saltos de línea en el texto a dibujar
        TextPaint strokeTextWrap = new TextPaint(strokeDefault);
        String title = "INFORME DE SERVICIO TÉCNICO";
        int titleWidth = 250;
        int titleX = A4_MARGIN_SIDES;
        // Title top at y 140, below the logo, centred in the same 250-wide column.
        int titleY = A4_MARGIN_TOP_BOT + 90;

        // Order picks these entries using the codes 300 and 500. The first gives the start time;
        // the second gives the visit date and finish time. Either may be null, and "  -  " is then
        // printed in its place.
        OrderHistory startHistory = order.getFirstHistory(orderHistoryList, 300);
        OrderHistory finishHistory = order.getLastHistory(orderHistoryList, 500);

        StaticLayout layout = new StaticLayout(title, strokeTextWrap, titleWidth,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f ,false);

    /*
    *  Translate the Canvas coordinate system to the upper-left corner of th
    *  text block. This is done to simplify deawing the text e.g. by always
    *  drawing at (x=0, y=0).
    * */
        canvasContext.translate(titleX, titleY);
        layout.draw(canvasContext);
        // Resets the transform to identity so the status box below uses page coordinates.
        canvasContext.setMatrix(null);

        ///Inset Status
        //dibujo el borde de la caja
        int statusX = 297;
        int statusY = A4_MARGIN_TOP_BOT;
        int statusWidth = 268;
        int statusHeight = 115;
        int statusMargin = PADDING;
        Rect detailsRect = new Rect(statusX, statusY, statusX + statusWidth, statusY + statusHeight);
        RectF detailsRectF = new RectF(detailsRect);
        canvasContext.drawRoundRect(detailsRectF, CORNER_RADIUS, CORNER_RADIUS, strokeBorderBox);

        //dec el texto
        String orderNumber = String.format("N° Servicio: %d-%d     Fecha: %tD", order.getId(),
                order.getCheckNumber(),  order.getDateEntry());
        canvasContext.drawText(orderNumber, statusX + statusMargin, statusY + statusMargin,
                strokeDefault);

        // With no account available, getCurrentAccount throws and no PDF is produced.
        String technician = String.format("Técnico a cargo: %s", getCurrentAccount().name);
        canvasContext.drawText(technician, statusX + statusMargin, statusY + statusMargin + 23,
                strokeDefault);

        String dateVisit = String.format("Fecha Visita: %s",
                finishHistory != null? String.format("%tD", finishHistory.getDate()) : "  -  ");
        canvasContext.drawText(dateVisit, statusX + statusMargin, statusY + statusMargin + 46,
                strokeDefault);

        // HH:mm is a 24-hour clock.
        final SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeVisit = String.format("Hora inicio: %s     Hora fin: %s",
                startHistory != null? formatterTime.format(startHistory.getDate()) : "  -  ",
                finishHistory != null? formatterTime.format(finishHistory.getDate()) : "  -  ");
        canvasContext.drawText(timeVisit, statusX + statusMargin, statusY + statusMargin + 69,
                strokeDefault);

        String incidentType = String.format("Tipo de Incidente: %s", order.getType().getDescription());
        canvasContext.drawText(incidentType, statusX + statusMargin, statusY + statusMargin + 92,
                strokeDefault);
    }

    /**
     * 252 x 130 box from (30, 200): title baseline at 215, separator at 223, then lines at 238,
     * 261 and 284.
     */
    private void drawClientBox(Canvas canvasContext, Order order) {

        //dibujo el rectangulo con esquinas redondeadas
        int clientX = A4_MARGIN_SIDES;
        int clientY = 200;
        int clientWidth = 252;
        int clientHeight = 130;
        int clientMargin = PADDING;
        Rect clientRect = new Rect(clientX, clientY, clientX + clientWidth, clientY + clientHeight);
        RectF clientRectF = new RectF(clientRect);
        canvasContext.drawRoundRect(clientRectF, CORNER_RADIUS, CORNER_RADIUS, strokeBorderBox);

        //dibujo el texto con su posicion respectiva
        String title = String.format("Datos del cliente", order.getClient().getId());
        canvasContext.drawText(title, clientX+clientMargin, clientY+clientMargin, strokeStrong);
        //Dibujo linea separadora del titulo:
        //el +23 es para contemplar el padding del texto del titulo + su propio espacio
        canvasContext.drawLine(clientRect.left, clientRect.top + 23, clientRect.right,
                clientRect.top + 23, strokeDefault);

        String clientName = String.format("Cliente: %s ", order.getClient().getName());
        canvasContext.drawText(clientName, clientX+clientMargin, clientY+clientMargin + 23,
                strokeDefault);

        String branchName = String.format("Sucursal: %s", order.getBranch().getName());
        canvasContext.drawText(branchName ,  clientX+clientMargin, clientY+clientMargin + 46,
                strokeDefault);

        String visitFrom = String.format("Contacto: %s", order.getVisitTo());
        canvasContext.drawText(visitFrom,  clientX+clientMargin, clientY+clientMargin + 69,
                strokeDefault);
    }

    /**
     * Same layout as the client box at x 312, leaving a 30-point gap from 282 to 312 and ending at
     * the 565 margin.
     */
    private void drawAssetBox(Canvas canvasContext, Order order, ArrayList<AssetCounter> assetCountersList) {

        //dibujo el rectangulo con esquinas redondeadas
        int dataPrinterX = 312;
        int dataPrinterY = 200;
        int dataPrinterWidth = 253;
        int dataPrinterHeight = 130;
        int dataPrinterMargin = PADDING;
        Rect dataPrinterRect = new Rect(dataPrinterX, dataPrinterY, dataPrinterX + dataPrinterWidth, dataPrinterY + dataPrinterHeight);
        RectF dataPrinterRectF = new RectF(dataPrinterRect);
        canvasContext.drawRoundRect(dataPrinterRectF, CORNER_RADIUS, CORNER_RADIUS, strokeBorderBox);

        //dibujo el texto con su posicion respectiva
        String title = String.format("Datos Impresora");
        canvasContext.drawText(title, dataPrinterX+dataPrinterMargin, dataPrinterY+dataPrinterMargin,
                strokeStrong);
        //Dibujo linea separadora del titulo:
        //el +23 es para contemplar el padding del texto del titulo + su propio espacio
        canvasContext.drawLine(dataPrinterRect.left, dataPrinterRect.top + 23, dataPrinterRect.right,
                dataPrinterRect.top + 23, strokeDefault);

        //Cargo las dos primeras lineas de los datos del equipo
        Asset order_asset = order.getAsset();
        String dataPrinterModel = String.format("Modelo: %s ",
                order_asset.getArticle().getDescription());
        canvasContext.drawText(dataPrinterModel, dataPrinterX+dataPrinterMargin, dataPrinterY+dataPrinterMargin + 23,
                strokeDefault);

        String dataPrinterSerialNumber = String.format("Nro Serie: %s", order_asset.getSerialNumber());
        canvasContext.drawText(dataPrinterSerialNumber ,  dataPrinterX+dataPrinterMargin,
                dataPrinterY+dataPrinterMargin + 46, strokeDefault);

        String dataPrinterSector = String.format("Sector: %s", order.getSector().getDescription());
        canvasContext.drawText(dataPrinterSector,  dataPrinterX+dataPrinterMargin,
                dataPrinterY+dataPrinterMargin + 69, strokeDefault);

        //Cargo la ultima linea con los contadores para una o varias clases
        String counterValues = "";
        // A single counter prints its bare value. Otherwise each counter becomes "value (class
        // name)", joined by ", ", so two counters give "12000 (A), 3400 (B)". An empty list leaves
        // only the label.
        if(assetCountersList.size() == 1)
            counterValues = String.valueOf(assetCountersList.get(0).getValue());
        else {
            for (AssetCounter assetCounter : assetCountersList) {
                // Skips the separator before the first item.
                if(!counterValues.equals("")) counterValues += ", ";
                counterValues += String.format("%d (%s)", assetCounter.getValue(),
                        assetCounter.getCounterClass().getName());
            }
        }
        String dataPrinterCounter = String.format("Cmp Páginas: %s", counterValues);
        canvasContext.drawText(dataPrinterCounter,  dataPrinterX+dataPrinterMargin, dataPrinterY+dataPrinterMargin + 92, strokeDefault);
    }

    /**
     * Three stacked full-width boxes, each 15 points below the one before: fault from y 350 to
     * 388, tasks from 403 to 495, and observations from 510 to 579, just above the status box at
     * 590.
     */
    private void drawTaskDetails(Canvas canvasContext, Order order, ArrayList<OrderHistory> orderHistoryList)
    {
        //Falla & Sintoma
        canvasContext.setMatrix(null);
        int failX = A4_MARGIN_SIDES;
        int failY = 350;
        int failMargin = PADDING;
        Rect failRect = new Rect(failX, failY, failX + 535, failY + 38);
        RectF failRectF = new RectF(failRect);
        canvasContext.drawRoundRect(failRectF, CORNER_RADIUS, CORNER_RADIUS, strokeBorderBox);
        TextPaint failPaint = new TextPaint(strokeDefault);
        String failCauseDesc = getCauses(order);
        String failText = String.format("Falla / Síntoma: %s", failCauseDesc);
        // Wraps at the box width less the left inset, 535 - 15 = 520 points.
        StaticLayout failLayout = new StaticLayout(failText, failPaint, failRect.width() - failMargin,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Text block top-left lands at (45, 358), the left inset plus LINE_HEIGHT below the box
        // top.
        canvasContext.translate(failX + failMargin, failRect.top + LINE_HEIGHT);
        failLayout.draw(canvasContext);
        canvasContext.setMatrix(null);

        //Tareas realizadas
        int taskX = A4_MARGIN_SIDES;
        int taskY = failY + 15 + failRect.height();
        int taskMargin = PADDING;
        Rect taskRect = new Rect(taskX, taskY, taskX + 535, taskY + 92);
        RectF taskRectF = new RectF(taskRect);
        canvasContext.drawRoundRect(taskRectF, CORNER_RADIUS, CORNER_RADIUS, strokeBorderBox);

        //dec el texto
        String title = String.format("Tareas realizadas");
        canvasContext.drawText(title, taskX + taskMargin, taskY + taskMargin, strokeStrong);
        //Dibujo linea separadora del titulo
        //el +23 es para contemplar el padding del texto del titulo + su propia altura
        canvasContext.drawLine(taskRect.left, taskRect.top + 23, taskRect.right, taskRect.top + 23, strokeDefault);

        TextPaint taskPaint = new TextPaint(strokeDefault);
        String tasksReported = order.getTasksText(orderHistoryList);
        StaticLayout taskLayout = new StaticLayout(tasksReported, taskPaint,
                taskRect.width() - taskMargin, Layout.Alignment.ALIGN_NORMAL, 1, 0 ,false);
        // Text top at 403 + 15 + 8 = 426, the same y as the separator line.
        canvasContext.translate(taskX + taskMargin, taskRect.top + taskMargin + 8);
        taskLayout.draw(canvasContext);
        canvasContext.setMatrix(null);

        //Observaciones
        int observX = A4_MARGIN_SIDES;
        int observY = taskY + 15 + taskRect.height();
        int observMargin = PADDING;
        Rect observRect = new Rect(observX, observY, observX + 535, observY + 69);
        RectF observRectF = new RectF(observRect);
        canvasContext.drawRoundRect(observRectF, CORNER_RADIUS, CORNER_RADIUS, strokeBorderBox);

        //dec el texto
        String titleObserv = String.format("Observaciones");
        canvasContext.drawText(titleObserv, observX + observMargin, observY + observMargin, strokeStrong);
        //Dibujo linea separadora del titulo
        //el +23 es para contemplar el padding del texto del titulo + su propia altura
        canvasContext.drawLine(observRect.left, observRect.top + 23, observRect.right,
                observRect.top + 23, strokeDefault);

        TextPaint observPaint = new TextPaint(strokeDefault);
        // Notes come from the last history entry; an empty history list throws
        // IndexOutOfBoundsException here.
        String notes = orderHistoryList.get(orderHistoryList.size() - 1).getNotes();
        StaticLayout observLayout = new StaticLayout(notes, observPaint,
                observRect.width() - observMargin, Layout.Alignment.ALIGN_NORMAL, 1, 0 ,false);
        // Text top at 510 + 15 + 16 = 541; this translation stays in place until drawStatus resets
        // it.
        canvasContext.translate(observX + observMargin, observRect.top + observMargin + 16);
        observLayout.draw(canvasContext);
    }

    private void drawStatus(Canvas canvasContext, Order order, ArrayList<OrderHistory> orderHistoryList) {

        //dibujo el rectangulo con esquinas redondeadas
        canvasContext.setMatrix(null);
        int summaryX = A4_MARGIN_SIDES;
        int summaryY = 590;
        int summaryMargin = PADDING;
        Rect summaryRect = new Rect(summaryX, summaryY, summaryX + 535, summaryY + 30);
        RectF summaryRectF = new RectF(summaryRect);
        canvasContext.drawRoundRect(summaryRectF, CORNER_RADIUS, CORNER_RADIUS, strokeBorderBox);

        // Order decides from the history list whether the asset is reported as operational.
        boolean assetOperative = order.isAssetOperationalNow(orderHistoryList);
        String summary = String.format("Estado del Inc.: %s  [Impresora %s]",
                order.getStatus().getDescription(), assetOperative ? "operativa":"no operativa");
        canvasContext.drawText(summary, summaryX + summaryMargin, summaryY + summaryMargin,
                strokeDefault);
    }
    
    /**
     * The box grows 23 points per request below a 23-point title band, so three requests give 23 +
     * 69 = 92 and the box ends at y 722.
     */
    private void drawSpares(Canvas canvasContext, Order order, ArrayList<SpareRequest> spareRequestList)
    {
        int spareX = A4_MARGIN_SIDES;
        int spareY = 630;
        int spareMargin = PADDING;
        int spareHeight = spareRequestList.size() * 23;

        canvasContext.setMatrix(null);
        Rect spareRect = new Rect(spareX, spareY, spareX + 535, spareY + 23 + spareHeight);
        RectF spareRectF = new RectF(spareRect);
        canvasContext.drawRoundRect(spareRectF, CORNER_RADIUS, CORNER_RADIUS, strokeBorderBox);

        //dec el texto
        String title = String.format("Repuestos utilizados");
        canvasContext.drawText(title, spareX + spareMargin, spareY + spareMargin, strokeStrong);

        //Dibujo linea separadora del titulo
        //el +23 es para contemplar el padding del texto del titulo + su propia altura
        canvasContext.drawLine(spareRect.left, spareRect.top + 23, spareRect.right,
                spareRect.top + 23, strokeDefault);

        // Translations add up: the origin starts at (45, 645) and each request moves it 15 points
        // down before drawing, so row tops sit at 660, 675, 690 and so on.
        canvasContext.translate(spareRect.left + spareMargin, spareY + 15);
        for (SpareRequest request : spareRequestList)
        {
            // Prints the spare's description when a spare is linked, otherwise the request's
            // serial number.
            String detail = String.format("Artículo: %s - Cant: %d \n",
                    request.getSpare() != null?
                            request.getSpare().getDescription():
                            request.getSerialNumber(),
                    request.getQuantity());
            // Each row gets its own layout and paint, wrapping at the full box width.
            StaticLayout spareLayout = new StaticLayout(detail, new TextPaint(strokeDefault),
                    spareRect.width(), Layout.Alignment.ALIGN_NORMAL, 1, 0 ,false);

            canvasContext.translate(0, 15);
            spareLayout.draw(canvasContext);
        }
    }

    private void drawSignatures(Canvas canvasContext, Order order, ArrayList<OrderHistory> orderHistoryList) {
        String line_1 ="...................................................";
        String line_2 = "...........................................";
        //Me quedo con la ultima aprobacion cargada en el historial
        for (OrderHistory history: orderHistoryList) {
            // Each entry with a name or last name overwrites the previous pick, so the last such
            // entry in list order wins; with none, the dotted placeholders stay.
            if(!TextUtils.isEmpty(history.getApprovalName()) ||
                !TextUtils.isEmpty(history.getApprovalLastName()))
            {
                line_1 = String.format("%s, %s", history.getApprovalLastName(), history.getApprovalName());
                line_2 = history.getApprovalIdent();
            }
        }

        //dec el texto de la firma

        canvasContext.setMatrix(null);

        // Each block is a value line above its caption, centred in the given width.
        StaticLayout layout_1 = new StaticLayout(String.format("%s\n%s", line_1, "Apellido y Nombre"),
                new TextPaint(strokeDefault), 200,
                Layout.Alignment.ALIGN_CENTER, 1, 0 ,false);
        // Places the name block's top-left at (190, 779).
        canvasContext.translate(190, 779);
        layout_1.draw(canvasContext);

        StaticLayout layout_2 = new StaticLayout(
                String.format("%s\n%s", line_2, "Legajo"),
                new TextPaint(strokeDefault),
                160, Layout.Alignment.ALIGN_CENTER, 1, 0 ,false);
        // Relative to the previous translation, so the ident block starts at x 405 on the same y.
        canvasContext.translate(215, 0);
        layout_2.draw(canvasContext);

    }

    /**
     * Joins cause descriptions with ". ", so "A" and "B" give "A. B", and no causes give an empty
     * string; this needs orderHistoryDAO, which generatePdf sets.
     */
    private String getCauses(Order order) {
        StringBuilder description = new StringBuilder();
        ArrayList<OrderCause> causes = this.orderHistoryDAO.findCausesByOrder(order);

        for (OrderCause c : causes) {
            if (description.length() != 0) description.append(". ");
            description.append(c.getDescription());
        }

        return description.toString();
    }

    /**
     * Takes the first account of the app's type; with none, it throws a RuntimeException wrapping
     * NoAccountAvailableException.
     */
    private Account getCurrentAccount() {
        Account[] allAccounts = this.accountManager.getAccountsByType("ar.com.mineren.account");

        if (allAccounts.length == 0) throw new RuntimeException(
                new NoAccountAvailableException());

        return allAccounts[0];
    }

    /**
     * Pads text with c up to length len and puts the smaller half on the left: "ab" with 7 and '*'
     * gets (7 - 2) / 2 = 2 on the left, giving "**ab***". Null text, or text already at least len
     * long, is returned unchanged.
     */
    public String centerText(String text, int len, char c)
    {
        if(text == null || len <= text.length()) return text;

        StringBuilder stringBuilder = new StringBuilder(len);

        for (int i = 0; i < (len - text.length())/2; i++)
            stringBuilder.append(c);

        stringBuilder.append(text);

        while (stringBuilder.length() < len)
            stringBuilder.append(c);

        return stringBuilder.toString();
    }
}
