/*
 * libexit: ElderixApplication.exitNow(), the native exit used when the app signs out.
 * _exit ends the process at once, without running the VM's shutdown hooks.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_com_elderix_intandroid_ElderixApplication_exitNow(JNIEnv *env, jclass cls)
{
	_exit(0);
}
