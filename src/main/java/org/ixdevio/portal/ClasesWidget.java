package org.ixdevio.portal;

/** Widget de clases (horario del planner). */
public class ClasesWidget extends PlannerWidgetBase {
  @Override
  protected String tipo() {
    return "clases";
  }

  @Override
  protected String ruta() {
    // Portal route for this widget: the planner page at its horario anchor.
    return "planner.html#horario";
  }
}
