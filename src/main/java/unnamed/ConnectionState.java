/*
 * Three outcomes of checking whether the client may connect on the current network.
 */
package unnamed;

enum ConnectionState
{
	CAN_CONNECT, 
	WIFI_ONLY, 
	BLACKLISTED_SSID;

}
