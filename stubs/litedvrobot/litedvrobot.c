/*
 * Stand-in for liblitedvrobot.so, the DVR vendor's native client library, which can't be had.
 * It implements the natives of icatch.video.h264.LiteDVRobot by talking to the stand-in DVR
 * (stubs/dvr, dvr.DvrServer) over TCP, one text line per request and one per reply:
 * "OK [value]", "ERR <reason>" or "401".
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

/* icatch.video.h264.exception.LiteError */
enum { Ok = 0, Error = 1, Connect_Error = 2, HTTP_401 = 3 };

#define CONNECT_TIMEOUT_MS 3000
#define REPLY_TIMEOUT_S 5
#define MAX_CHANNELS 64

struct robot;

struct ptz
{
	struct robot *robot;
	int channel;
};

struct robot
{
	int fd;
	int pending;	/* replies of commands sent without waiting for them */
	pthread_mutex_t lock;	/* Ack comes from the stream thread, the rest from the event thread */
	struct ptz ptz[MAX_CHANNELS];
};

static void disconnect(struct robot *r)
{
	if(r->fd >= 0)
		close(r->fd);
	r->fd = -1;
	r->pending = 0;
}

static int read_line(struct robot *r, char *line, size_t size)
{
	size_t length = 0;
	char c;

	for( ; ; )
	{
		if(recv(r->fd, &c, 1, 0) != 1)
			return -1;
		if(c == '\n')
			break;
		if(c != '\r' && length + 1 < size)
			line[length++] = c;
	}
	line[length] = 0;
	return 0;
}

/* Sends one command line. With block, reads the replies still pending, then waits for this one into reply;
   without, leaves its reply pending. */
static int request(struct robot *r, const char *command, int block, char *reply, size_t size)
{
	char line[512];
	int length = snprintf(line, sizeof line, "%s\n", command);

	while(r->fd >= 0 && block && r->pending > 0 && read_line(r, reply, size) == 0)
		r->pending--;
	if(r->fd < 0 || (block && r->pending > 0) || send(r->fd, line, length, MSG_NOSIGNAL) != length)
	{
		disconnect(r);
		return -1;
	}
	if(!block)
	{
		r->pending++;
		return 0;
	}
	if(read_line(r, reply, size) != 0)
	{
		disconnect(r);
		return -1;
	}
	return 0;
}

/* Sends a command and waits for its reply; if that is "OK [value]", gives the value and returns 0. */
static int request_value(struct robot *r, const char *command, char *value, size_t size)
{
	char reply[512];
	int result = -1;

	if(r == NULL)
		return -1;
	pthread_mutex_lock(&r->lock);
	if(request(r, command, 1, reply, sizeof reply) == 0 && strncmp(reply, "OK", 2) == 0)
	{
		snprintf(value, size, "%s", reply[2] == ' ' ? reply + 3 : "");
		result = 0;
	}
	pthread_mutex_unlock(&r->lock);
	return result;
}

/* Sends a command and returns the number of its "OK <n>" reply, or 0. */
static int request_number(struct robot *r, const char *command)
{
	char value[512];

	return request_value(r, command, value, sizeof value) == 0 ? atoi(value) : 0;
}

/* Sends a PTZ command: its name, the handle's channel, then the values; a 0 handle does nothing. */
static void ptz_command(jlong handle, jboolean block, const char *name, const char *format, ...)
{
	struct ptz *ptz = (struct ptz *)(intptr_t)handle;
	char command[128], reply[512];
	int length;
	va_list values;

	if(ptz == NULL)
		return;
	length = snprintf(command, sizeof command, "%s %d", name, ptz->channel);
	va_start(values, format);
	vsnprintf(command + length, sizeof command - length, format, values);
	va_end(values);
	pthread_mutex_lock(&ptz->robot->lock);
	request(ptz->robot, command, block, reply, sizeof reply);
	pthread_mutex_unlock(&ptz->robot->lock);
}

static int open_connection(const char *host, int port)
{
	struct addrinfo hints, *addresses, *a;
	struct timeval timeout = { REPLY_TIMEOUT_S, 0 };
	char service[16];
	int fd = -1;

	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", port);
	if(getaddrinfo(host, service, &hints, &addresses) != 0)
		return -1;
	for(a = addresses; a != NULL && fd < 0; a = a->ai_next)
	{
		struct pollfd p;
		int error = 0;
		socklen_t length = sizeof error;

		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if(fd < 0)
			continue;
		fcntl(fd, F_SETFL, O_NONBLOCK);
		if(connect(fd, a->ai_addr, a->ai_addrlen) != 0)
		{
			p.fd = fd;
			p.events = POLLOUT;
			if(errno != EINPROGRESS || poll(&p, 1, CONNECT_TIMEOUT_MS) != 1
					|| getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length) != 0 || error != 0)
			{
				close(fd);
				fd = -1;
				continue;
			}
		}
		fcntl(fd, F_SETFL, 0);
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
	}
	freeaddrinfo(addresses);
	return fd;
}

#define ROBOT(handle) ((struct robot *)(intptr_t)(handle))
#define PTZ(handle) ((struct ptz *)(intptr_t)(handle))
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_icatch_video_h264_LiteDVRobot_##name

NATIVE(jlong, Init)(JNIEnv *env, jclass cls)
{
	struct robot *r = calloc(1, sizeof *r);

	r->fd = -1;
	pthread_mutex_init(&r->lock, NULL);
	return (jlong)(intptr_t)r;
}

NATIVE(void, Destroy)(JNIEnv *env, jclass cls, jlong robot)
{
	struct robot *r = ROBOT(robot);

	if(r == NULL)
		return;
	disconnect(r);
	pthread_mutex_destroy(&r->lock);
	free(r);
}

NATIVE(jint, Connect)(JNIEnv *env, jclass cls, jlong robot, jstring ip, jint port, jstring user, jstring password)
{
	struct robot *r = ROBOT(robot);
	const char *host, *name, *secret;
	char command[512], reply[512];
	int result = Connect_Error;

	if(r == NULL)
		return Error;
	host = (*env)->GetStringUTFChars(env, ip, NULL);
	name = (*env)->GetStringUTFChars(env, user, NULL);
	secret = (*env)->GetStringUTFChars(env, password, NULL);
	pthread_mutex_lock(&r->lock);
	disconnect(r);
	r->fd = open_connection(host, port);
	if(r->fd >= 0)
	{
		snprintf(command, sizeof command, "LOGIN %s %s", name, secret);
		if(request(r, command, 1, reply, sizeof reply) != 0)
			result = Error;
		else if(strcmp(reply, "OK") == 0)
			result = Ok;
		else
			result = strcmp(reply, "401") == 0 ? HTTP_401 : Error;
		if(result != Ok)
			disconnect(r);
	}
	pthread_mutex_unlock(&r->lock);
	(*env)->ReleaseStringUTFChars(env, ip, host);
	(*env)->ReleaseStringUTFChars(env, user, name);
	(*env)->ReleaseStringUTFChars(env, password, secret);
	return result;
}

NATIVE(jint, GetSeries)(JNIEnv *env, jclass cls, jlong robot)
{
	return request_number(ROBOT(robot), "SERIES");
}

NATIVE(void, Ack)(JNIEnv *env, jclass cls, jlong robot)
{
	request_number(ROBOT(robot), "ACK");
}

NATIVE(jint, GetChannelCount)(JNIEnv *env, jclass cls, jlong robot)
{
	return request_number(ROBOT(robot), "CHANNELS");
}

NATIVE(jlong, GetPTZ)(JNIEnv *env, jclass cls, jlong robot, jint idx)
{
	struct robot *r = ROBOT(robot);
	char command[64];

	snprintf(command, sizeof command, "PTZ %d", idx);
	if(idx < 0 || idx >= MAX_CHANNELS || request_number(r, command) != 1)
		return 0;
	r->ptz[idx].robot = r;
	r->ptz[idx].channel = idx;
	return (jlong)(intptr_t)&r->ptz[idx];
}

NATIVE(jstring, GetChannelName)(JNIEnv *env, jclass cls, jlong robot, jint idx)
{
	char command[64], name[512] = "";

	snprintf(command, sizeof command, "NAME %d", idx);
	request_value(ROBOT(robot), command, name, sizeof name);
	return (*env)->NewStringUTF(env, name);
}

NATIVE(void, PanTilt)(JNIEnv *env, jclass cls, jlong ptz, jint xS, jint yS, jint x, jint y, jboolean block)
{
	ptz_command(ptz, block, "PANTILT", " %d %d %d %d", xS, yS, x, y);
}

NATIVE(void, SetPreset)(JNIEnv *env, jclass cls, jlong ptz, jint idx)
{
	ptz_command(ptz, JNI_TRUE, "SETPRESET", " %d", idx);
}

NATIVE(void, GoPreset)(JNIEnv *env, jclass cls, jlong ptz, jint idx)
{
	ptz_command(ptz, JNI_TRUE, "GOPRESET", " %d", idx);
}

NATIVE(jint, GetPresetCount)(JNIEnv *env, jclass cls, jlong ptz)
{
	char command[64];

	if(ptz == 0)
		return 0;
	snprintf(command, sizeof command, "PRESETS %d", PTZ(ptz)->channel);
	return request_number(PTZ(ptz)->robot, command);
}

NATIVE(void, ZoomIn)(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean block)
{
	ptz_command(ptz, block, "ZOOMIN", " %d", speed);
}

NATIVE(void, ZoomOut)(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean block)
{
	ptz_command(ptz, block, "ZOOMOUT", " %d", speed);
}

NATIVE(void, FocusIn)(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean block)
{
	ptz_command(ptz, block, "FOCUSIN", " %d", speed);
}

NATIVE(void, FocusOut)(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean block)
{
	ptz_command(ptz, block, "FOCUSOUT", " %d", speed);
}

NATIVE(void, IrisOpen)(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean block)
{
	ptz_command(ptz, block, "IRISOPEN", " %d", speed);
}

NATIVE(void, IrisClose)(JNIEnv *env, jclass cls, jlong ptz, jint speed, jboolean block)
{
	ptz_command(ptz, block, "IRISCLOSE", " %d", speed);
}

NATIVE(void, PTZStop)(JNIEnv *env, jclass cls, jlong ptz)
{
	ptz_command(ptz, JNI_TRUE, "STOP", "");
}
