/*
 * ESRBeleg: checks a Swiss ESR (orange payment slip) coding line.
 * isESROK(line) is 1 when the line, spaces ignored, is
 *   amount block: 2 digits type + 10 digits amount + check digit, or 2 digits type + check digit, then '>'
 *   reference:    27 digits, the last one its check digit, then '+'
 *   participant:  9 digits, the last one its check digit, then '>'
 * with every check digit right (modulo 10, recursive), else 0.
 */
#include <jni.h>
#include <string.h>

static const int mod10_table[10] = { 0, 9, 4, 6, 8, 2, 7, 1, 3, 5 };

/* 1 when s holds len digits whose last is the modulo 10 recursive check digit of the others */
static int check_digits(const char *s, int len)
{
	int carry = 0, i;
	for (i = 0; i < len; i++) {
		if (s[i] < '0' || s[i] > '9')
			return 0;
	}
	for (i = 0; i < len - 1; i++)
		carry = mod10_table[(carry + s[i] - '0') % 10];
	return (10 - carry) % 10 == s[len - 1] - '0';
}

/* checks the block of digits at *pos that ends in the character end; moves *pos past it */
static int check_block(const char *line, int *pos, char end, int len1, int len2)
{
	const char *sep = strchr(line + *pos, end);
	int len;
	if (sep == NULL)
		return 0;
	len = (int)(sep - (line + *pos));
	if ((len != len1 && len != len2) || !check_digits(line + *pos, len))
		return 0;
	*pos += len + 1;
	return 1;
}

static int is_esr_ok(const char *in)
{
	char line[128];
	int n = 0, pos = 0;
	for (; *in != '\0'; in++) {
		if (*in == ' ')
			continue;
		if (n == (int)sizeof(line) - 1)
			return 0;
		line[n++] = *in;
	}
	line[n] = '\0';
	return check_block(line, &pos, '>', 13, 3)
		&& check_block(line, &pos, '+', 27, 27)
		&& check_block(line, &pos, '>', 9, 9)
		&& pos == n;
}

JNIEXPORT jint JNICALL Java_com_gartenex_cpenservice_ESRBeleg_isESROK(JNIEnv *env, jclass cls, jstring f)
{
	const char *line;
	jint ok;
	if (f == NULL)
		return 0;
	line = (*env)->GetStringUTFChars(env, f, NULL);
	ok = is_esr_ok(line);
	(*env)->ReleaseStringUTFChars(env, f, line);
	return ok;
}
