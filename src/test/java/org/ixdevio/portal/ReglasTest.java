/*
 * Pins the rules beneath the jobs without a portal. It checks when Session.save reports a change;
 * how Util parses portal dates, labels days, picks meeting links and formats money; and how
 * PlannerData reads colors, tasks and caches and expands a schedule into dated occurrences.
 * Expected times are built in the JVM's default zone through local, so the checks hold in any zone
 * except where an explicit offset is under test.
 */
package org.ixdevio.portal;

import static org.junit.Assert.*;

import android.content.Context;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the jobs rest on: the stored session, the portal's dates, links and amounts, and how the
 *  planner reads its JSON and lays out its occurrences. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {
  static long local(LocalDateTime t) {
    // Reads the wall-clock time in the default zone, the zone the app is expected to apply to
    // strings that carry no offset.
    return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  @Test public void sesionGuardaSoloCambiosYCierra() {
    Context ctx = Host.ctx();
    assertNull(Session.load(ctx));
    // save returns true only when a stored value changes. Empty values over an empty store, or a
    // repeat of the same four values, both report false.
    assertFalse(Session.save(ctx, "", "", "", ""));
    assertTrue(Session.save(ctx, "t1", "maestro", "Ana", "http://localhost/api"));
    assertFalse(Session.save(ctx, "t1", "maestro", "Ana", "http://localhost/api"));
    assertTrue(Session.save(ctx, "t1", "admin", "Ana", "http://localhost/api"));
    assertEquals("admin", Session.load(ctx).role);
    // Saving all-empty values clears the session, which then loads as null.
    assertTrue(Session.save(ctx, "", "", "", ""));
    assertNull(Session.load(ctx));
  }

  @Test public void fechasDelPortal() {
    LocalDateTime t = LocalDateTime.of(2026, 3, 5, 10, 30);
    assertEquals(local(t), Util.parseMs("2026-03-05T10:30:00"));
    assertEquals(local(t), Util.parseMs("2026-03-05T10:30"));
    // Z and explicit offsets ignore the default zone. At -06:00 the same wall time lands six hours
    // later in epoch millis.
    assertEquals(1772706600000L, Util.parseMs("2026-03-05T10:30:00Z"));
    assertEquals(1772706600000L + 6 * 3600000L, Util.parseMs("2026-03-05T10:30:00-06:00"));
    assertEquals(local(t.toLocalDate().atStartOfDay()), Util.parseMs("2026-03-05"));
    // Empty or unreadable input gives 0 instead of throwing.
    assertEquals(0, Util.parseMs(""));
    assertEquals(0, Util.parseMs("mañana"));
    assertEquals(local(t.toLocalDate().atStartOfDay()), Util.dayStart(local(t)));

    LocalDate hoy = LocalDate.now();
    assertEquals("Hoy 10:30", Util.etiqueta(local(hoy.atTime(10, 30))));
    assertEquals("Mañana 08:00", Util.etiqueta(local(hoy.plusDays(1).atTime(8, 0))));
    // Days past tomorrow show weekday, day, month and time; the pattern accepts any letters for
    // the names.
    assertTrue(Util.etiqueta(local(hoy.plusDays(3).atTime(9, 5))).matches("\\p{L}+ \\d{1,2} \\p{L}+ 09:05"));
  }

  @Test public void enlacesYDinero() throws Exception {
    // An explicit meet field wins even when ubicacion also holds a link.
    assertEquals("https://meet.example.org/a", Util.meetOf(new JSONObject()
        .put("meet", "https://meet.example.org/a").put("ubicacion", "https://otra")));
    assertEquals("https://meet.example.org/b", Util.meetOf(new JSONObject().put("ubicacion", "https://meet.example.org/b")));
    // A plain room name in ubicacion gives no link.
    assertEquals("", Util.meetOf(new JSONObject().put("ubicacion", "Aula 3")));
    // The format uses a dollar sign, comma thousands and two decimals, so 12345.5 becomes
    // $12,345.50.
    assertEquals("$12,345.50", Util.money(12345.5));
    assertEquals("$0.00", Util.money(0));
  }

  @Test public void plannerLeeColoresTareasYCache() throws Exception {
    JSONArray materias = new JSONArray("[{\"id\":\"a\",\"nombre\":\"Arte\",\"color\":\"#4A90E2\"},"
        + "{\"id\":\"b\",\"color\":\"azul\"},{\"id\":\"c\",\"color\":\"#123456\"}]");
    PlannerData pastel = new PlannerData();
    pastel.parse(new JSONObject().put("materias", materias));
    // With the default palette the color for a differs from its #4A90E2, while #123456 comes back
    // unchanged. A color that is not hex gives a fixed gray, and an unknown id gives another fixed
    // value.
    assertEquals(0xFFA9C9F2, pastel.color("a"));
    assertEquals(0xFF888888, pastel.color("b"));
    assertEquals(0xFF123456, pastel.color("c"));
    assertEquals(0xFF7F8C8D, pastel.color("x"));
    PlannerData viva = new PlannerData();
    viva.parse(new JSONObject().put("ajustes", new JSONObject().put("paleta", "vivo")).put("materias", materias)
        .put("tareas", new JSONArray()
            .put(new JSONObject().put("id", "1").put("fecha", "2026-03-05"))
            .put(new JSONObject().put("id", "2").put("fecha", "2026-03-05").put("hora", "10:00"))
            .put(new JSONObject().put("id", "3").put("fecha", "2026-03-04").put("hora", "23:00"))
            .put(new JSONObject().put("id", "4").put("fecha", "2026-03-01").put("hecha", true))
            .put(new JSONObject().put("id", "5"))));
    // The vivo palette returns the hex exactly as given.
    assertEquals(0xFF4A90E2, viva.color("a"));
    // pendientes drops done tasks and tasks without fecha, then sorts by due time. Id 3, due the
    // day before at 23:00, leads. Id 2 at 10:00 follows, and id 1, whose date has no hour, comes
    // after both.
    assertEquals("3 2 1", viva.pendientes().stream().map(t -> t.id).collect(Collectors.joining(" ")));
    // A task without tipo is read as tarea.
    assertEquals("tarea", viva.tareas.get(0).tipo);

    Context ctx = Host.ctx();
    // Broken JSON is stored as is, and load must still give empty lists rather than throw.
    PlannerData.save(ctx, "{roto", "r1");
    // This cached class has only an id and a start i. load names it Clase and ends it one hour
    // later, at 1000 + 3600000.
    ctx.getSharedPreferences("hart_clases", 0).edit().putString("json", "{\"e\":[{\"id\":\"h\",\"i\":1000}]}").apply();
    PlannerData d = PlannerData.load(ctx);
    assertTrue(d.horario.isEmpty() && d.tareas.isEmpty());
    assertEquals("Clase", d.hart.get(0).titulo);
    assertEquals(1000 + 3600000, d.hart.get(0).fin);
  }

  @Test public void plannerOcurrenciasDeLaSemana() throws Exception {
    PlannerData p = new PlannerData();
    // Days count from Monday as 0, so [6] is Sunday. A row whose materia is unknown still appears,
    // named Clase, while a row without dias yields nothing.
    p.parse(new JSONObject()
        .put("materias", new JSONArray().put(new JSONObject().put("id", "a").put("nombre", "Arte")))
        .put("horario", new JSONArray()
            .put(new JSONObject().put("materiaId", "a").put("ini", "09:00").put("fin", "10:00").put("dias", new JSONArray("[0]")))
            .put(new JSONObject().put("materiaId", "z").put("ini", "08:00").put("fin", "09:00").put("dias", new JSONArray("[0]")))
            .put(new JSONObject().put("materiaId", "a").put("ini", "07:00").put("fin", "08:00").put("dias", new JSONArray("[6]")))
            .put(new JSONObject().put("materiaId", "a").put("ini", "07:00").put("fin", "08:00")))
        .put("_hart", new JSONArray()
            .put(new JSONObject().put("t", "Inglés").put("i", local(LocalDateTime.of(2026, 3, 2, 12, 0))))
            .put(new JSONObject().put("t", "Fuera").put("i", local(LocalDateTime.of(2026, 3, 10, 6, 0))))
            .put(new JSONObject().put("t", "Pasada").put("i", local(LocalDateTime.of(2026, 3, 1, 10, 0)))
                .put("f", local(LocalDateTime.of(2026, 3, 1, 11, 0))))));
    // Monday 2 March 2026 at 09:30, over 8 days.
    java.util.List<PlannerData.Occ> occ = p.proximasClases(local(LocalDateTime.of(2026, 3, 2, 9, 30)), 8);
    // Occurrences are sorted by start. The Monday 09:00 class, still running at 09:30, is kept.
    // The 08:00 row for z shows only on the next Monday, because its first slot ended at 09:00.
    // Fuera falls past the eight days and Pasada before them.
    assertEquals("Arte 2026-03-02T09:00, 🐺 Inglés 2026-03-02T12:00, Arte 2026-03-08T07:00, "
        + "Clase 2026-03-09T08:00, Arte 2026-03-09T09:00", occ.stream().map(o -> o.nombre + " "
            + LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(o.ini), ZoneId.systemDefault()))
        .collect(Collectors.joining(", ")));
    // A hart event without f ends one hour after it starts.
    assertEquals("13:00", occ.get(1).hFin);
    // Hart occurrences take colorHart instead of a materia color.
    assertEquals(p.colorHart(), occ.get(1).color);
  }
}
