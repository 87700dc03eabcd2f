# Builds the JNI libraries into $(OUT); the pom calls it with JAVA_HOME and OUT set.
JAVA_HOME ?= $(shell dirname $$(dirname $$(readlink -f $$(which javac))))
OUT ?= target
CFLAGS = -O2 -fPIC -shared -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux

all: $(OUT)/libESRBeleg.so $(OUT)/libImageLibEngine.so $(OUT)/libMobileOcrEngine.so $(OUT)/libOcrB.so

$(OUT)/libESRBeleg.so: src/main/jni/ESRBeleg.c
	gcc $(CFLAGS) -o $@ $<

$(OUT)/libImageLibEngine.so: stubs/ImageLibEngine/ImageLibEngine.c
	gcc $(CFLAGS) -o $@ $<

$(OUT)/libMobileOcrEngine.so: stubs/MobileOcrEngine/MobileOcrEngine.c
	gcc $(CFLAGS) -o $@ $<

$(OUT)/libOcrB.so: stubs/OcrB/OcrB.c
	gcc $(CFLAGS) -o $@ $< -ltesseract
