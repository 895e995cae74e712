package org.ixdevio.portal;

import static org.junit.Assert.*;

import android.content.Context;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on: the stored session and the portal's dates, links and amounts. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {
  static long local(LocalDateTime t) {
    return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  @Test public void sesionGuardaSoloCambiosYCierra() {
    Context ctx = Host.ctx();
    assertNull(Session.load(ctx));
    assertFalse(Session.save(ctx, "", "", "", ""));
    assertTrue(Session.save(ctx, "t1", "maestro", "Ana", "http://localhost/api"));
    assertFalse(Session.save(ctx, "t1", "maestro", "Ana", "http://localhost/api"));
    assertTrue(Session.save(ctx, "t1", "admin", "Ana", "http://localhost/api"));
    assertEquals("admin", Session.load(ctx).role);
    assertTrue(Session.save(ctx, "", "", "", ""));
    assertNull(Session.load(ctx));
  }

  @Test public void fechasDelPortal() {
    LocalDateTime t = LocalDateTime.of(2026, 3, 5, 10, 30);
    assertEquals(local(t), Util.parseMs("2026-03-05T10:30:00"));
    assertEquals(local(t), Util.parseMs("2026-03-05T10:30"));
    assertEquals(1772706600000L, Util.parseMs("2026-03-05T10:30:00Z"));
    assertEquals(1772706600000L + 6 * 3600000L, Util.parseMs("2026-03-05T10:30:00-06:00"));
    assertEquals(local(t.toLocalDate().atStartOfDay()), Util.parseMs("2026-03-05"));
    assertEquals(0, Util.parseMs(""));
    assertEquals(0, Util.parseMs("mañana"));
    assertEquals(local(t.toLocalDate().atStartOfDay()), Util.dayStart(local(t)));

    LocalDate hoy = LocalDate.now();
    assertEquals("Hoy 10:30", Util.etiqueta(local(hoy.atTime(10, 30))));
    assertEquals("Mañana 08:00", Util.etiqueta(local(hoy.plusDays(1).atTime(8, 0))));
    assertTrue(Util.etiqueta(local(hoy.plusDays(3).atTime(9, 5))).matches("\\p{L}+ \\d{1,2} \\p{L}+ 09:05"));
  }

  @Test public void enlacesYDinero() throws Exception {
    assertEquals("https://meet.example.org/a", Util.meetOf(new JSONObject()
        .put("meet", "https://meet.example.org/a").put("ubicacion", "https://otra")));
    assertEquals("https://meet.example.org/b", Util.meetOf(new JSONObject().put("ubicacion", "https://meet.example.org/b")));
    assertEquals("", Util.meetOf(new JSONObject().put("ubicacion", "Aula 3")));
    assertEquals("$12,345.50", Util.money(12345.5));
    assertEquals("$0.00", Util.money(0));
  }
}
