package org.ixdevio.portal;

/** Widget de la semana (cuadrícula del horario). */
public class SemanaWidget extends PlannerWidgetBase {
  @Override
  protected String tipo() {
    return "semana";
  }

  @Override
  protected String ruta() {
    return "planner.html#horario";
  }
}
