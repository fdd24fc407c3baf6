package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class Audio356240Test extends SectionScreenTest {
    public Audio356240Test() {
        super(Audio356240.class);
    }

    /** TrackPickerListener: a stream without a status page is looked up once; later its info shows at once. */
    @Test
    public void failedStreamLookupIsNotRepeated() throws Exception {
        AtomicInteger lookups = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lookups.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            AudioItem item = this.item(0);
            item.type = AudioItem.TrackType.LIVE_STREAM;
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            assertTrue(this.context(0, 6));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            progress.cancel();
            this.host.pump();
            assertTrue(this.context(0, 6));
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(1, lookups.get());
        } finally {
            server.stop(0);
        }
    }
}
