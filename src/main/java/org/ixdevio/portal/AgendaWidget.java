/*
 * Tells the planner widget base to use type "agenda" and route planner.html#agenda, and returns
 * true from conMas.
 */
package org.ixdevio.portal;

/** Widget de agenda del planner. */
public class AgendaWidget extends PlannerWidgetBase {
  @Override
  protected String tipo() {
    return "agenda";
  }

  @Override
  protected String ruta() {
    return "planner.html#agenda";
  }

  @Override
  protected boolean conMas() {
    return true;
  }
}
