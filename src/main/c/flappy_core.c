#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Must match NativeGame's constants. */
enum { STATUS_READY = 0, STATUS_PLAYING = 1, STATUS_GAME_OVER = 2 };
enum { EVENT_START = 1, EVENT_FLAP = 2, EVENT_SCORE = 4, EVENT_HIT = 8 };

/* Eight floats then four ints, 48 bytes, in the order NativeGame reads them. */
typedef struct {
    float birdX, birdY, birdRadius, pipeX, pipeWidth, pipeGapY, pipeGapHeight, groundY;
    int32_t score, status, eventBits, birdFrame;
} Frame;

/* Positions are in pixels of the world; every size and speed is a fraction of the world. */
typedef struct {
    float width, height;
    float birdY, velocity;
    float pipeX, gapY;
    float animation;
    int score, status, passed;
    uint32_t seed;
} Game;

#define MAX_DT (1.0f / 20.0f)
#define BIRD_X(g) ((g)->width * 0.3f)
#define BIRD_RADIUS(g) ((g)->height * 0.025f)
#define PIPE_WIDTH(g) ((g)->width * 0.16f)
#define GAP_HEIGHT(g) ((g)->height * 0.26f)
#define GROUND_Y(g) ((g)->height * 0.85f)
#define GRAVITY(g) ((g)->height * 2.8f)
#define FLAP_SPEED(g) ((g)->height * -0.7f)
#define SCROLL_SPEED(g) ((g)->width * 0.35f)

/* A small linear congruential generator, seeded once per game, so every game has the same sequence of gaps. */
static float next_random(Game *game) {
    game->seed = game->seed * 1103515245u + 12345u;
    return (float) ((game->seed >> 16) & 0x7fff) / 32767.0f;
}

static void new_gap(Game *game) {
    float margin = game->height * 0.08f + GAP_HEIGHT(game) / 2.0f;
    float low = margin, high = GROUND_Y(game) - margin;
    game->gapY = low + (high - low) * next_random(game);
}

static void reset(Game *game) {
    game->birdY = game->height * 0.45f;
    game->velocity = 0.0f;
    game->pipeX = game->width;
    game->score = 0;
    game->passed = 0;
    game->status = STATUS_READY;
    new_gap(game);
}

static float clampf(float value, float low, float high) {
    return value < low ? low : value > high ? high : value;
}

static int circle_hits_rect(float cx, float cy, float r, float left, float top, float right, float bottom) {
    float dx = cx - clampf(cx, left, right);
    float dy = cy - clampf(cy, top, bottom);
    return dx * dx + dy * dy < r * r;
}

static int hits_obstacle(const Game *game) {
    float x = BIRD_X(game), y = game->birdY, r = BIRD_RADIUS(game);
    float left = game->pipeX, right = game->pipeX + PIPE_WIDTH(game);
    float gapTop = game->gapY - GAP_HEIGHT(game) / 2.0f, gapBottom = game->gapY + GAP_HEIGHT(game) / 2.0f;
    return circle_hits_rect(x, y, r, left, -r, right, gapTop)
            || circle_hits_rect(x, y, r, left, gapBottom, right, GROUND_Y(game));
}

/* Gravity pulls; the ground holds the bird. Returns whether the bird reached the ground. */
static int fall(Game *game, float dt) {
    game->velocity += GRAVITY(game) * dt;
    game->birdY += game->velocity * dt;
    if (game->birdY - BIRD_RADIUS(game) < 0.0f) {
        game->birdY = BIRD_RADIUS(game);
        game->velocity = 0.0f;
    }
    if (game->birdY + BIRD_RADIUS(game) >= GROUND_Y(game)) {
        game->birdY = GROUND_Y(game) - BIRD_RADIUS(game);
        game->velocity = 0.0f;
        return 1;
    }
    return 0;
}

static int step(Game *game, float dt, int flap) {
    int events = 0;
    if (dt > MAX_DT) dt = MAX_DT;

    if (game->status == STATUS_GAME_OVER) {
        if (flap) reset(game);
        else fall(game, dt);
        return events;
    }
    /* Three frames of a tenth of a second each. */
    game->animation += dt;
    if (game->animation >= 0.3f) game->animation -= 0.3f;
    if (game->status == STATUS_READY) {
        if (!flap) return events;
        game->status = STATUS_PLAYING;
        events |= EVENT_START;
    }
    if (flap) {
        game->velocity = FLAP_SPEED(game);
        events |= EVENT_FLAP;
    }
    int grounded = fall(game, dt);

    game->pipeX -= SCROLL_SPEED(game) * dt;
    if (game->pipeX + PIPE_WIDTH(game) < 0.0f) {
        game->pipeX += game->width + PIPE_WIDTH(game);
        game->passed = 0;
        new_gap(game);
    }
    if (!game->passed && BIRD_X(game) > game->pipeX + PIPE_WIDTH(game)) {
        game->passed = 1;
        game->score++;
        events |= EVENT_SCORE;
    }
    if (grounded || hits_obstacle(game)) {
        game->status = STATUS_GAME_OVER;
        if (game->velocity < 0.0f) game->velocity = 0.0f;
        events |= EVENT_HIT;
    }
    return events;
}

JNIEXPORT jlong JNICALL Java_com_fenrifen_flappyc_NativeGame_nativeCreate(
        JNIEnv *env, jclass type, jfloat width, jfloat height) {
    Game *game = calloc(1, sizeof(Game));
    if (game == NULL) return 0;
    game->width = width;
    game->height = height;
    game->seed = 20240601u;
    reset(game);
    return (jlong) (intptr_t) game;
}

JNIEXPORT void JNICALL Java_com_fenrifen_flappyc_NativeGame_nativeResize(
        JNIEnv *env, jclass type, jlong handle, jfloat width, jfloat height) {
    Game *game = (Game *) (intptr_t) handle;
    float sx = width / game->width, sy = height / game->height;
    game->birdY *= sy;
    game->velocity *= sy;
    game->gapY *= sy;
    game->pipeX *= sx;
    game->width = width;
    game->height = height;
}

JNIEXPORT jint JNICALL Java_com_fenrifen_flappyc_NativeGame_nativeStep(
        JNIEnv *env, jclass type, jlong handle, jfloat dt, jboolean flapPressed, jobject output, jint capacity) {
    Game *game = (Game *) (intptr_t) handle;
    void *address = (*env)->GetDirectBufferAddress(env, output);
    if (address == NULL || capacity < (jint) sizeof(Frame)) return 0;
    int events = step(game, dt, flapPressed == JNI_TRUE);
    Frame frame = {
        BIRD_X(game), game->birdY, BIRD_RADIUS(game), game->pipeX, PIPE_WIDTH(game),
        game->gapY, GAP_HEIGHT(game), GROUND_Y(game),
        game->score, game->status, events, (int32_t) (game->animation * 10.0f) % 3,
    };
    memcpy(address, &frame, sizeof(Frame));
    return (jint) sizeof(Frame);
}

JNIEXPORT void JNICALL Java_com_fenrifen_flappyc_NativeGame_nativeDestroy(JNIEnv *env, jclass type, jlong handle) {
    free((Game *) (intptr_t) handle);
}
