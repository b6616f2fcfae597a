/*
 * Describes for Micrometer the single embedding observation: the convention that builds it by
 * default and the key names it may carry. Low-cardinality keys take few distinct values and suit
 * metric tags. High-cardinality keys, such as counts and token usage, vary with each call.
 */
package kd.ai.nova.core.model.embedding.observation;

import io.micrometer.common.docs.KeyName;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;
import io.micrometer.observation.docs.ObservationDocumentation;

public enum EmbeddingObservationDocumentation implements ObservationDocumentation {

    EMBEDDING_MODEL_OPERATION {
        @Override
        public Class<? extends ObservationConvention<? extends Observation.Context>> getDefaultConvention() {
            // Used when the caller supplies no custom convention for this observation.
            return DefaultEmbeddingObservationConvention.class;
        }

        @Override
        public KeyName[] getLowCardinalityKeyNames() {
            // values() returns every constant of the nested enum, so adding a constant there adds
            // it to the documented keys without touching this method.
            return LowCardinalityKeyNames.values();
        }

        @Override
        public KeyName[] getHighCardinalityKeyNames() {
            return HighCardinalityKeyNames.values();
        }
    };

    /**
     * Key names whose values come from a small set: the operation type and the provider.
     */
    public enum LowCardinalityKeyNames implements KeyName {

        AI_OPERATION_TYPE {
            @Override
            public String asString() {
                return "nova_ai.operation.type";
            }
        },

        AI_PROVIDER {
            @Override
            public String asString() {
                return "nova_ai.system";
            }
        }
    }

    /**
     * Key names whose values change from call to call: segment count, embedding dimensions and
     * token counts.
     */
    public enum HighCardinalityKeyNames implements KeyName {

        SEGMENT_COUNT {
            @Override
            public String asString() {
                return "nova_ai.embedding.segment_count";
            }
        },

        EMBEDDING_DIMENSIONS {
            @Override
            public String asString() {
                return "nova_ai.embedding.dimensions";
            }
        },

        USAGE_INPUT_TOKENS {
            @Override
            public String asString() {
                return "nova_ai.usage.input_tokens";
            }
        },

        USAGE_TOTAL_TOKENS {
            @Override
            public String asString() {
                return "nova_ai.usage.total_tokens";
            }
        }
    }
}
