// Stand-in for webwork's Action: the marker type of web actions.
package webwork.action;

public interface Action {
}
