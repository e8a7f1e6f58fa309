#version 120
// Pass-through: the scene as it is. The options below are the pack's settings; their defaults
// are the Medium profile.

#define QUALITY 1 // [0 1 2 3]
#define SHADOWS
const int shadowMapResolution = 2048; // [1024 2048 4096]
//#define COLORED_SHADOWS
#define SSAO
#define CLOUDS 1 // [0 1 2]
#define WATER_REFLECTIONS 1 // [1 2]
#define LIGHT_SHAFTS
#define BLOOM
//#define LENS_FLARE
#define FXAA
#define WATER_CAUSTICS
//#define WATER_FOAM
#define LOW_HAZE 0.5 // [0.0 0.5 1.0]
#define FAR_HAZE 0.5 // [0.0 0.5 1.0]
//#define VALLEY_MIST
#define WAVING_PLANTS
#define WAVING_LEAVES

uniform sampler2D colortex0;

varying vec2 texcoord;

void main() {
    gl_FragData[0] = texture2D(colortex0, texcoord);
}
