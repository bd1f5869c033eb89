// lightning_vs: as simple_vs
#include simple_vs
