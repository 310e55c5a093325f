/*
 * Actions a contact point can be checked against through ContactPoint.supports.
 */
package unnamed;

public enum ContactAction {

	Chat, Email, Call, Location, SMS, Any, Invite, GTalkSMS
}
