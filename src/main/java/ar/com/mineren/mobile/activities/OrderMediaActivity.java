package ar.com.mineren.mobile.activities;

import android.os.Bundle;
import android.widget.GridView;

import ar.com.mineren.mobile.R;
import ar.com.mineren.mobile.model.Order;
import ar.com.mineren.mobile.view.MediaAdapter;

/**
 * Galeria con las imagenes y audios de una Orden de Trabajo.
 */
public class OrderMediaActivity extends BaseInternalActivity {

    public static final String EXTRA_ORDER_KEY = "ORDER";

    private GridView mediaGridView;
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_media);

        order = getIntent().getParcelableExtra(EXTRA_ORDER_KEY);
        mediaGridView = findViewById(R.id.order_mediagrid);
    }

    @Override
    protected void onDBServiceBounded() {
        mediaGridView.setAdapter(new MediaAdapter(this, dbAdapter.getOrderMediaDAO().findByOrder(order)));
    }
}
